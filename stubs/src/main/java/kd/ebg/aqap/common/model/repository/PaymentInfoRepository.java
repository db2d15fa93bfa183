package kd.ebg.aqap.common.model.repository;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.ebg.aqap.common.model.PaymentInfo;

/** Stand-in for the platform: the payments the platform handed to the connectors, kept in memory by detail sequence ID. */
public class PaymentInfoRepository {
    private final Map<String, PaymentInfo> payments = new ConcurrentHashMap<>();

    public PaymentInfo findByBankDetailSeqID(String bankDetailSeqID) {
        return bankDetailSeqID == null ? null : payments.get(bankDetailSeqID);
    }

    /** The payments of one batch, in no particular order. */
    public List<PaymentInfo> findByBankBatchSeqID(String bankBatchSeqID) {
        return payments.values().stream()
                .filter(p -> Objects.equals(bankBatchSeqID, p.getBankBatchSeqID()))
                .collect(Collectors.toList());
    }

    public void save(PaymentInfo paymentInfo) {
        payments.put(paymentInfo.getBankDetailSeqID(), paymentInfo);
    }
}
