package kd.ebg.aqap.banks.bod.cmp.service.payment;

import kd.ebg.egf.common.framework.bank.api.IBankDetailSeqIDCreator;
import kd.ebg.egf.common.utils.Sequence;

/**
 * Detail sequence IDs of the payments, sent to the bank as cert_no (voucher number).
 */
public class BodSeqIdCreator implements IBankDetailSeqIDCreator {

    @Override
    public String getBankDetailSeqID() {
        // The value is sent as cert_no. With the KD flag it also goes before "KD@" in purpose,
        // where DetailImpl reads it back.
        return Sequence.gen18Sequence();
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
