/*
 * Supplies batch and detail sequence IDs from the same Sequence.gen8Sequence generator, so both
 * kinds share one format. The developer, business code and business description are left null.
 */
package kd.ebg.aqap.banks.ocbc.dc;

import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.framework.frame.Sequence;

public class BankDetailSeqIdCreator implements IBankBatchSeqIDCreator, IBankDetailSeqIDCreator {

    @Override
    public String getBankBatchSeqID() {
        // Each call draws a fresh value, and this class holds no state of its own.
        return Sequence.gen8Sequence();
    }

    @Override
    public String getBankDetailSeqID() {
        return Sequence.gen8Sequence();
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
