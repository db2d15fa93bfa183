/*
 * Gives the framework its bank batch sequence ids. Each call to getBankBatchSeqID converts the
 * result of Sequence.gen16NumSequence() to a string with String.valueOf. getBizCode and getBizDesc
 * return only localized descriptive text and play no part in building the id.
 */
package kd.ebg.aqap.banks.ccb.ecny.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;

/**
 * 建设银行DC批次外部序列号生成类
 */
public class CCB_DC_BankBatchSeqIdCreator implements IBankBatchSeqIDCreator {
    @Override
    public String getDeveloper() {
        return "lee";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("批次号=CL(K|F)(wg|bp)yyyyMMddHHmmss6。",
                "CCB_DC_BankBatchSeqIdCreator_0", "ebg-aqap-banks-ccb-ecny", new Object[0]);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("生成批次号", "CCB_DC_BankBatchSeqIdCreator_1",
                "ebg-aqap-banks-ccb-ecny", new Object[0]);
    }

    @Override
    public String getBankBatchSeqID() {
        return String.valueOf(Sequence.gen16NumSequence());
    }

}
