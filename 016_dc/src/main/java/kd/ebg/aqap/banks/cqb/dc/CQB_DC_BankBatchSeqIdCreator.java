/*
 * Creates bank batch sequence ids as the decimal string of a 16-digit number taken from
 * Sequence.gen16NumSequence.
 */
package kd.ebg.aqap.banks.cqb.dc;

import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;

public class CQB_DC_BankBatchSeqIdCreator implements IBankBatchSeqIDCreator {

    @Override
    public String getBankBatchSeqID() {
        return String.valueOf(Sequence.gen16NumSequence());
    }

    /**
     * Developer, business code and description are all left null.
     */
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
