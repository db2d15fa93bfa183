package kd.ebg.aqap.banks.bjb.dc.service;

import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;

/**
 * 北京银行批次号生成: the batch id is sent as serialNo in the head of a batch payment and is later
 * asked for again as batchSerialNo by the batch query.
 */
public class BankBatchSeqIdGenerate implements IBankBatchSeqIDCreator {

    @Override
    public String getBankBatchSeqID() {
        // A new value per batch; the batch query finds the batch by this serial number alone, so
        // it must not repeat.
        return Sequence.genSequence();
    }

    @Override
    public String getDeveloper() {
        return "ebg_dev";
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
