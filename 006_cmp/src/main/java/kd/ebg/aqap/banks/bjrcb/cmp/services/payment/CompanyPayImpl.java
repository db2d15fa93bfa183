/*
 * Sends one payment to the bank and records only whether the bank took it; the final outcome is
 * settled later by CompanyPayQueryImpl, which defaultQueryClass names. pack hands the request's
 * payments to PayPacker. parse reads ret_code and ret_info from the reply head and writes the
 * resulting state onto the payments of the request. It then returns those same objects in the
 * response.
 */
package kd.ebg.aqap.banks.bjrcb.cmp.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjrcb.cmp.services.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom2.Element;

/**
 * One payment per request, trade code 300001 (PayPacker); its result comes from CompanyPayQueryImpl.
 */
public class CompanyPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request, the same size CompanyPayQueryImpl asks for, so each submit
        // pairs with one state query.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyPayQueryImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        return new PayPacker().packPay(request.getPaymentInfoAsArray());
    }

    /**
     * ret_code 0000: the bank has taken the payment; any other: the result is unknown, for the state
     * query to settle rather than a payment sent again.
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String response) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // The reply is parsed by the shared Parser first; only the head is read, since a submit
        // reply carries no per-payment state.
        Element head = Parser.parseReceiveMsg2Doc(response).getRootElement().getChild("head");
        String ret_code = head.getChildText("ret_code");
        String ret_msg = head.getChildText("ret_info");
        if ("0000".equals(ret_code)) {
            // ret_code and ret_info are stored with the state; the test reads ret_code back as the
            // bank status.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行已受理。", "CompanyPayImpl_0", "ebg-aqap-banks-bjrcb-cmp", new Object[0]), ret_code, ret_msg);
        } else {
            // Example: ret_code E101 leaves the payment UNKNOWN with bank status E101, never FAIL,
            // so nothing marks it free to pay again.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知。", "CompanyPayImpl_1", "ebg-aqap-banks-bjrcb-cmp", new Object[0]), ret_code, ret_msg);
        }
        // The PaymentInfo objects just updated are the ones returned.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // The business code is the packer's trade code, so the code registered and the code sent
        // stay the same.
        return PayPacker.trade_code;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔支付", "CompanyPayImpl_2", "ebg-aqap-banks-bjrcb-cmp", new Object[0]);
    }

    /** Chosen by name, as PretreatmentImpl routes payments here. */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
