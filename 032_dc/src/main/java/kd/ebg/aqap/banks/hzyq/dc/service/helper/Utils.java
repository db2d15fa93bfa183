/*
 * Copies a payment list into a PaymentInfo array.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.helper;

import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;

public class Utils {
    public static PaymentInfo[] listToArray(List<PaymentInfo> paymentInfos) {
        // The zero-length array only fixes the element type; toArray allocates one of the list's
        // size, and an empty list gives an empty array.
        return paymentInfos.toArray(new PaymentInfo[0]);
    }
}
