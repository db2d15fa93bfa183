package kd.ebg.aqap.business.payment.utils;

import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;

/** Stand-in for the platform: fields a connector keeps with a payment, e.g. from pay to query pay. */
public class PaymentInfoSysFiled {
    public static void set(PaymentInfo paymentInfo, String key, String value) {
        paymentInfo.getSysFields().put(key, value);
    }

    public static void set(List<PaymentInfo> paymentInfos, String key, String value) {
        paymentInfos.forEach(p -> set(p, key, value));
    }

    public static void set(PaymentInfo[] paymentInfos, String key, String value) {
        for (PaymentInfo p : paymentInfos) {
            set(p, key, value);
        }
    }

    public static String get(PaymentInfo paymentInfo, String key) {
        return paymentInfo.getSysFields().get(key);
    }
}
