package kd.ebg.aqap.business.payment.utils;

import java.time.LocalDateTime;
import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;

/** Stand-in for the platform's payment helpers. */
public class PaymentUtil {
    /** Marks each payment booked ("1") when its booking time lies in the future, else "0". */
    public static void setBookPayFlag(List<PaymentInfo> paymentInfos) {
        LocalDateTime now = LocalDateTime.now();
        for (PaymentInfo p : paymentInfos) {
            p.setBookFlag(p.getBookingTime() != null && p.getBookingTime().isAfter(now) ? "1" : "0");
        }
    }
}
