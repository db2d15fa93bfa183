/*
 * Asks the bank for the outcome of one submitted payment and turns the bank's stat code into a
 * payment state. QueryPayPacker builds the request from the payment array. parse checks the head
 * first: when ret_code is not 0000 it throws a service exception, so the payments keep their
 * state. Otherwise the body's stat and stat_info are written onto the payments of the request.
 */
package kd.ebg.aqap.banks.bjrcb.cmp.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bjrcb.cmp.services.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

import org.jdom2.Element;

/**
 * The state of one payment, trade code 200205 (QueryPayPacker).
 */
public class CompanyPayQueryImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // One payment per query, matching CompanyPayImpl's batch size.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        // The test shows a payment without submitSuccessTime failing here with a message naming
        // tr_acdt, before anything is sent.
        return new QueryPayPacker().packQueryPay(request.getPaymentInfoAsArray());
    }

    /**
     * A ret_code other than 0000 is the bank's error and leaves the payment as it was; body stat: 0
     * success, 1 failed, 2 in process, anything else unknown.
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String response) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        Element root = Parser.parseReceiveMsg2Doc(response).getRootElement();
        Element head = root.getChild("head");
        String ret_code = head.getChildText("ret_code");
        if (!"0000".equals(ret_code)) {
            // The message takes ret_code, ret_info and ext_info in that order for its three
            // placeholders.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                    "付款状态查询异常，异常返回码：%1$s，异常信息：%2$s，附加信息：%3$s。", "CompanyPayQueryImpl_0", "ebg-aqap-banks-bjrcb-cmp", new Object[0]),
                    ret_code, head.getChildText("ret_info"), head.getChildText("ext_info")));
        }
        Element body = root.getChild("body");
        // A missing body or stat gives null, and trimming lets padded codes match; null matches
        // none of the codes below and ends as UNKNOWN.
        String stat = body == null ? null : body.getChildTextTrim("stat");
        String statInfo = body == null ? null : body.getChildTextTrim("stat_info");
        // The constant goes first in each equals, so a null stat is safe and simply falls through.
        if ("0".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功。", "CompanyPayQueryImpl_1", "ebg-aqap-banks-bjrcb-cmp", new Object[0]), stat, statInfo);
        } else if ("1".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败。", "CompanyPayQueryImpl_2", "ebg-aqap-banks-bjrcb-cmp", new Object[0]), stat, statInfo);
        } else if ("2".equals(stat)) {
            // In process keeps the payment SUBMITED, so a later query can still settle it.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中。", "CompanyPayQueryImpl_3", "ebg-aqap-banks-bjrcb-cmp", new Object[0]), stat, statInfo);
        } else {
            // Example: stat 9, or no stat at all, gives UNKNOWN, as the test checks.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知。", "CompanyPayQueryImpl_4", "ebg-aqap-banks-bjrcb-cmp", new Object[0]), stat, statInfo);
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return QueryPayPacker.trade_code;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款状态查询", "CompanyPayQueryImpl_5", "ebg-aqap-banks-bjrcb-cmp", new Object[0]);
    }
}
