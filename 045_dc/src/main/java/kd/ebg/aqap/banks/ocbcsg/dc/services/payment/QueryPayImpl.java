package kd.ebg.aqap.banks.ocbcsg.dc.services.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbcsg.dc.BankBusinessConfig;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * Query step with no bank call: a payment's result arrives in the MT940/MT942 files, whose handlers
 * set it. A payment still submitted longer ago than OCBC_SG_PAY_STATE_TIMEOUT hours becomes
 * unconfirmed; any other keeps its state.
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public EBBankPayResponse queryPay(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        for (PaymentInfo paymentInfo : paymentInfos) {
            // Only a payment still SUBMITED that has a submit time can time out. A null submit
            // time never does. Example: submitted 3 hours ago with a timeout of 2 becomes UNKNOWN;
            // a timeout of 4, 0, "abc" or blank keeps it.
            if (paymentInfo.getState() == PaymentState.SUBMITED && paymentInfo.getSubmitSuccessTime() != null
                    && BankBusinessConfig.isPayStateTimeout(paymentInfo.getSubmitSuccessTime())) {
                // The code and message are left empty because no bank reply exists.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易未确认", "QueryPayImpl_0", "ebg-aqap-banks-ocbcsg-dc", new Object[0]),
                        "", "");
            }
        }
        // The list passed in is returned, with states changed in place.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public int getBatchSize() {
        // The same size as the pay classes.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Never used for a send: queryPay replaces the whole call, and the test sees nothing sent.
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
