/*
 * Builds bank detail sequence IDs as "KD" followed by Sequence.gen8Sequence(). The developer and
 * business code and description accessors all return null.
 */
package kd.ebg.aqap.banks.scb.h2h.service;

import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.utils.Sequence;

public class SCBH2H_BankSeqIdCreator implements IBankDetailSeqIDCreator {

    @Override
    public String getBankDetailSeqID() {
        return "KD" + Sequence.gen8Sequence();
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
