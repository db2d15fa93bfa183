package kd.ebg.aqap.business.payment.bank;

import java.util.List;

import kd.ebg.aqap.common.model.PaymentInfo;
import lombok.Data;

/** Stand-in for the platform: the payments with the states a service set. */
@Data
public class EBBankPayResponse {
    private List<PaymentInfo> paymentInfos;

    public EBBankPayResponse(List<PaymentInfo> paymentInfos) {
        this.paymentInfos = paymentInfos;
    }
}
