/*
 * Sends one payment to the bank and turns the bank's reply into a payment state. pay builds a
 * parameter map from the first PaymentInfo, gets a token from TokenService, sends it under
 * business code "yqwfw_autoPay" keyed by the bank detail sequence id, and hands the reply string
 * to parse. parse marks the payment UNKNOWN unless resultcode is "000000", then maps body.status
 * to SUBMITED, FAIL or UNKNOWN. Later status checks go through QueryPayImpl, returned by
 * defaultQueryClass.
 */
package kd.ebg.aqap.banks.zsb.opa.services.payment;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.opa.BankBusinessConfig;
import kd.ebg.aqap.banks.zsb.opa.services.token.TokenService;
import kd.ebg.aqap.banks.zsb.opa.services.utils.SdkInit;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * @Description: 单笔支付
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request, which matches pay and parse reading only index 0 of the payment
        // list.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // The request is built as a map inside pay, so no packed string is produced here.
        return null;
    }

    @Override
    public EBBankPayResponse pay(BankPayRequest bankPayRequest) {
        try {
            // Runs before any request data is read, so a failure here is reported as a packing
            // error by the outer catch.
            SdkInit.init();
            List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
            // An empty list throws here, and the outer catch turns that into a pay-failure
            // exception.
            PaymentInfo paymentInfo = paymentInfos.get(0);
            Map<String, Object> map = new HashMap<>(20);
            map.put("payAccNo", paymentInfo.getAccNo());
            map.put("payAccName", paymentInfo.getAccName());
            map.put("payBankName", "");
            map.put("payBankNo", "");
            // Payer and payee currency codes are both fixed at "01".
            map.put("payCurCode", "01");
            //bankFlag-付款方式
            // 0-同行  1-他行
            map.put("bankFlag", paymentInfo.is2SameBank() ? "0" : "1");
            //accType-收款账户类型
            // 1-个人 2-单位
            map.put("accType", paymentInfo.is2Individual() ? "1" : "2");
            map.put("amt", paymentInfo.getAmount().toString());
            map.put("payeeAccNo", paymentInfo.getIncomeAccNo());
            map.put("payeeAccName", paymentInfo.getIncomeAccName());
            map.put("payeeBankName", "");
            map.put("proxyPayAccNo", "");
            map.put("proxyPayaccName", "");
            // The payee CNAPS number is sent only for other-bank transfers (bankFlag "1").
            // Same-bank transfers send an empty string.
            map.put("payeeBankNo", paymentInfo.is2SameBank() ? "" : paymentInfo.getIncomeCnaps());
            map.put("payeeCurCode", "01");
            map.put("purpose", "");
            // setKdFlagIDByBankDetailSeqID runs before getBankDetailSeqId is read, so the
            // postscript joins the id, as that call leaves it, with the explanation.
            if (BankBusinessConfig.isAddKDFlagToPay()) {
                PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
                map.put("postscript", BizNoUtil.cont(paymentInfo.getBankDetailSeqId(), paymentInfo.getExplanation()));
            } else {
                map.put("postscript", paymentInfo.getExplanation());
            }
            map.put("payflag", "");
            
            // Fetched outside the inner try, so a token failure still counts as a packing error
            // and is rethrown by the outer catch.
            String token = TokenService.getInstance().getToken();
            
            try {
                // Once sending starts, any Throwable from send or parse is stored with
                // setThrowableAfterSend and pay returns null. Such failures are never rethrown as
                // packing errors.
                String requestXml = SdkInit.send("yqwfw_autoPay", paymentInfo.getBankDetailSeqId(), token, map);
                return parse(bankPayRequest, requestXml);
            } catch (Throwable t) {
                EBContext.getContext().setThrowableAfterSend(t);
                return null;
            }
        } catch (Exception e) {
            // Reached only for exceptions raised before the send block, for example from an empty
            // payment list, init or the token call.
            throw EBExceiptionUtil.payFailException(
                    ResManager.loadKDString("打包银行付款请求报文出现异常。", "PayImpl_5",
                            "ebg-aqap-banks-zsb-opa", new Object[0]), e);
        }
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String str) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The reply is parsed as JSON despite the variable names.
        JSONObject jsonRequestXml = JSONObject.parseObject(str);
        String statusCode = jsonRequestXml.getString("resultcode");
        String statusMsg = jsonRequestXml.getString("resultdesc");
        // 返回码不为 000000 则为未知
        if (!"000000".equals(statusCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PayImpl_0",
                            "ebg-aqap-banks-zsb-opa", new Object[0]), statusCode, statusMsg);
            return new EBBankPayResponse(paymentInfos);
        }
        JSONObject body = jsonRequestXml.getJSONObject("body");
        String status = body.getString("status");
        // Status "1" and "2" both mean the bank is still processing. The raw status is kept as the
        // bank code.
        if ("1".equals(status) || "2".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PayImpl_1",
                            "ebg-aqap-banks-zsb-opa", new Object[0]), status, ResManager.loadKDString("交易处理中", "PayImpl_2",
                            "ebg-aqap-banks-zsb-opa", new Object[0]));
        } else if ("3".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "PayImpl_3",
                            "ebg-aqap-banks-zsb-opa", new Object[0])
                    , status, ResManager.loadKDString("交易失败", "PayImpl_3",
                            "ebg-aqap-banks-zsb-opa", new Object[0]));
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PayImpl_0",
                            "ebg-aqap-banks-zsb-opa", new Object[0]), status, ResManager.loadKDString("交易结果未知", "PayImpl_0",
                            "ebg-aqap-banks-zsb-opa", new Object[0]));
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getBizCode() {
        // Same business code that pay passes to SdkInit.send.
        return "yqwfw_autoPay";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepts every payment, so no sub-type is filtered out here.
        return true;
    }
}
