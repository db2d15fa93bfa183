package kd.ebg.aqap.business.payment.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform: sets the state a bank reply gives to payments and finds payments in a batch. */
public class EBGBusinessUtils {
    /** Sets the state of every payment of a batch; a batch without payments is a fault. */
    public static void setPaymentState(List<PaymentInfo> paymentInfos, PaymentState state, String stateMsg,
                                       String bankStatus, String bankMsg) {
        if (paymentInfos == null || paymentInfos.isEmpty()) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("没有要设置状态的付款。",
                    "EBGBusinessUtils_0", "ebg-aqap-business"));
        }
        setPaymentStateWithoutBatchSizeCheck(paymentInfos, state, stateMsg, bankStatus, bankMsg);
    }

    public static void setPaymentState(PaymentInfo[] paymentInfos, PaymentState state, String stateMsg,
                                       String bankStatus, String bankMsg) {
        setPaymentState(Arrays.asList(paymentInfos), state, stateMsg, bankStatus, bankMsg);
    }

    public static void setPaymentState(PaymentInfo paymentInfo, PaymentState state, String stateMsg,
                                       String bankStatus, String bankMsg) {
        paymentInfo.setState(state);
        paymentInfo.setStateMsg(stateMsg);
        paymentInfo.setBankStatus(bankStatus);
        paymentInfo.setBankMsg(bankMsg);
    }

    /** Sets the state of whatever payments are given, none included. */
    public static void setPaymentStateWithoutBatchSizeCheck(List<PaymentInfo> paymentInfos, PaymentState state,
                                                            String stateMsg, String bankStatus, String bankMsg) {
        if (paymentInfos != null) {
            paymentInfos.forEach(p -> setPaymentState(p, state, stateMsg, bankStatus, bankMsg));
        }
    }

    /** Keeps the bank's reference for the whole batch on each payment. */
    public static void setBankRefId(List<PaymentInfo> paymentInfos, String bankRefId) {
        paymentInfos.forEach(p -> p.setBankRefID(bankRefId));
    }

    /** The payment the bank names by the serial number it was sent with (or its ID); null if none. */
    public static PaymentInfo selectPaymentInfo(List<PaymentInfo> paymentInfos, String seqId) {
        if (paymentInfos == null || seqId == null) {
            return null;
        }
        for (PaymentInfo p : paymentInfos) {
            if (seqId.equals(p.getBankDetailSeqId()) || seqId.equals(p.getId())) {
                return p;
            }
        }
        return null;
    }

    public static PaymentInfo selectPaymentInfo(PaymentInfo[] paymentInfos, String seqId) {
        return paymentInfos == null ? null : selectPaymentInfo(Arrays.asList(paymentInfos), seqId);
    }

    /** The first payment to that payee account of that amount; null if none. */
    public static PaymentInfo selectPaymentInfo(List<PaymentInfo> paymentInfos, String incomeAccNo, BigDecimal amount) {
        if (paymentInfos == null || incomeAccNo == null || amount == null) {
            return null;
        }
        for (PaymentInfo p : paymentInfos) {
            if (incomeAccNo.trim().equals(p.getIncomeAccNo()) && p.getAmount() != null
                    && p.getAmount().compareTo(amount) == 0) {
                return p;
            }
        }
        return null;
    }

    /** The payment of that batch the bank names by the item number it was sent with; null if none. */
    public static PaymentInfo selectPaymentInfo(List<PaymentInfo> paymentInfos, String bankBatchSeqId, String itemId) {
        if (paymentInfos == null || itemId == null) {
            return null;
        }
        for (PaymentInfo p : paymentInfos) {
            if ((bankBatchSeqId == null || bankBatchSeqId.equals(p.getBankBatchSeqId()))
                    && (itemId.equals(p.getBankSerialNo()) || itemId.equals(p.getBankDetailSeqId())
                    || itemId.equals(p.getId()))) {
                return p;
            }
        }
        return null;
    }
}
