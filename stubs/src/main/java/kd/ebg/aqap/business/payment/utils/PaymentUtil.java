package kd.ebg.aqap.business.payment.utils;

import java.nio.charset.Charset;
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

    /** Sets the flag that the bank sends back with the payment (and its statement line). */
    public static void setKdFlagID(PaymentInfo paymentInfo, String kdFlagId) {
        paymentInfo.setKdFlagID(kdFlagId);
    }

    public static void setKdFlagIDByBankDetailSeqID(PaymentInfo paymentInfo) {
        paymentInfo.setKdFlagID(paymentInfo.getBankDetailSeqId());
    }

    public static void setKdFlagIDByBankDetailSeqID(PaymentInfo[] paymentInfos) {
        for (PaymentInfo p : paymentInfos) {
            setKdFlagIDByBankDetailSeqID(p);
        }
    }

    public static void setKdFlagIDByBankBatchSeqID(PaymentInfo paymentInfo) {
        paymentInfo.setKdFlagID(paymentInfo.getBankBatchSeqId());
    }

    /**
     * The text cut to at most maxLength bytes in that charset (byBytes) or characters, never
     * splitting a character.
     */
    public static String substringChinese(boolean byBytes, String text, int maxLength, String charset) {
        if (text == null) {
            return null;
        }
        if (!byBytes) {
            return text.codePointCount(0, text.length()) <= maxLength ? text
                    : text.substring(0, text.offsetByCodePoints(0, maxLength));
        }
        Charset cs = Charset.forName(charset);
        int bytes = 0;
        int end = 0;
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            int size = text.substring(end, next).getBytes(cs).length;
            if (bytes + size > maxLength) {
                break;
            }
            bytes += size;
            end = next;
        }
        return text.substring(0, end);
    }
}
