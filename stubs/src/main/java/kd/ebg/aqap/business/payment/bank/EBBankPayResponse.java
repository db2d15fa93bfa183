package kd.ebg.aqap.business.payment.bank;

import java.util.ArrayList;
import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;
import lombok.Data;

/** Stand-in for the platform: the payments with the states a service set. */
@Data
public class EBBankPayResponse {
    private List<PaymentInfo> paymentInfos;
    /** What else the bank answered that the caller reads (e.g. a serial number). */
    private String extData;

    public EBBankPayResponse() {
        this(new ArrayList<>());
    }

    public EBBankPayResponse(List<PaymentInfo> paymentInfos) {
        this.paymentInfos = paymentInfos;
    }
}
