package kd.ebg.aqap.common.framework.services;

import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.PaymentInfoRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;

/** Stand-in for the platform: reads stored payments (from the in-memory PaymentInfoRepository). */
public class PaymentInfoService {
    private static final PaymentInfoService INSTANCE = new PaymentInfoService();

    public static PaymentInfoService getInstance() {
        return INSTANCE;
    }

    /** Every stored payment of the batch. */
    public List<PaymentInfo> selectByBankBatchSeqID(String bankBatchSeqID) {
        return SpringContextUtil.getBean(PaymentInfoRepository.class).findByBankBatchSeqID(bankBatchSeqID);
    }
}
