package kd.ebg.aqap.banks.scbsg.h2h.services.payment.querypay;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scbsg.h2h.BankBusinessConfig;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * Query step with no bank call: a payment's result arrives in the bank's acknowledgement files, whose
 * handler sets it. A payment still submitted longer ago than SCBSG_H2H_PAY_STATE_TIMEOUT hours becomes
 * unconfirmed; any other keeps its state.
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        for (PaymentInfo paymentInfo : paymentInfos) {
            // Only SUBMITED payments with a recorded submit time can time out; without that time
            // they stay submitted here. For example, a payment sent three hours ago becomes
            // UNKNOWN with a 2-hour timeout and stays SUBMITED with a 4-hour one.
            if (paymentInfo.getState() == PaymentState.SUBMITED && paymentInfo.getSubmitSuccessTime() != null
                    && BankBusinessConfig.isPayStateTimeout(paymentInfo.getSubmitSuccessTime())) {
                // The bank code and message are empty because no bank answer exists.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易未确认", "QueryPayImpl_0", "ebg-aqap-banks-scbsg-h2h", new Object[0]),
                        "", "");
            }
        }
        // Returns the request's own list, with states changed in place.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public int getBatchSize() {
        // The same size as the pay classes.
        return 500;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String content) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
