package kd.ebg.aqap.business.payment.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;

/** Stand-in for the platform: sums of payment amounts. */
public class PaymentAmountUtils {
    /** The sum of what is actually paid (the amount where no actual amount is set). */
    public static BigDecimal getTotalActualAmount(List<PaymentInfo> paymentInfos) {
        BigDecimal total = BigDecimal.ZERO;
        for (PaymentInfo p : paymentInfos) {
            BigDecimal amount = p.getActualAmount() != null ? p.getActualAmount() : p.getAmount();
            if (amount != null) {
                total = total.add(amount);
            }
        }
        return total;
    }
}
