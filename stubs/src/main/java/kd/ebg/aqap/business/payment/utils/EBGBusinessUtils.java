package kd.ebg.aqap.business.payment.utils;

import java.util.List;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

/** Stand-in for the platform: sets the state a bank reply gives to payments. */
public class EBGBusinessUtils {
    public static void setPaymentState(List<PaymentInfo> paymentInfos, PaymentState state, String stateMsg,
                                       String bankStatus, String bankMsg) {
        paymentInfos.forEach(p -> setPaymentState(p, state, stateMsg, bankStatus, bankMsg));
    }

    public static void setPaymentState(PaymentInfo paymentInfo, PaymentState state, String stateMsg,
                                       String bankStatus, String bankMsg) {
        paymentInfo.setState(state);
        paymentInfo.setStateMsg(stateMsg);
        paymentInfo.setBankStatus(bankStatus);
        paymentInfo.setBankMsg(bankMsg);
    }
}
