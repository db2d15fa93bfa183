package kd.ebg.aqap.proxy.oversea.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * Stand-in for the platform's store of submitted oversea payments: in memory, filled when a payment
 * file is sent, read by the handlers of the bank's acknowledgement and statement files, which set
 * the states on the kept payments themselves.
 */
public class OverseaDBHelper {
    private static final Map<String, PaymentInfo> PAYMENTS = new LinkedHashMap<>();

    /** Keeps the payments by their bank detail sequence ID; a kept one with the same ID is replaced. */
    public static void savePaymentInfos(List<PaymentInfo> paymentInfos) {
        synchronized (PAYMENTS) {
            paymentInfos.forEach(p -> PAYMENTS.put(p.getBankDetailSeqId(), p));
        }
    }

    /** The payment of that bank detail sequence ID, or null. */
    public static PaymentInfo getPaymentInfoByBankDetailSeqId(String bankDetailSeqId) {
        synchronized (PAYMENTS) {
            return bankDetailSeqId == null ? null : PAYMENTS.get(bankDetailSeqId);
        }
    }

    /** The payments of that bank batch sequence ID, in the order they were kept; empty where none. */
    public static List<PaymentInfo> getPaymentInfoByBatchId(String bankBatchSeqId) {
        synchronized (PAYMENTS) {
            return PAYMENTS.values().stream().filter(p -> Objects.equals(p.getBankBatchSeqId(), bankBatchSeqId))
                    .collect(Collectors.toList());
        }
    }
}
