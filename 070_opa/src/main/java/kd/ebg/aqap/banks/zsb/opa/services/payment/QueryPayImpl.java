/*
 * Asks the bank for the status of one payment that PayImpl has already sent, and maps the reply
 * onto the payment state. queryPay sends the payment's bank detail sequence id, payer account and
 * currency under business code "yqwfw_queryPayStatus", then passes the reply to parse. parse marks
 * the payment UNKNOWN unless resultcode is "000000", then maps body.tradeStatus to SUCCESS,
 * SUBMITED, FAIL or UNKNOWN. The status codes here differ from those PayImpl reads from the pay
 * reply.
 */
package kd.ebg.aqap.banks.zsb.opa.services.payment;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zsb.opa.services.utils.SdkInit;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * @Description: 支付交易查询
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // One payment per query, matching queryPay reading only index 0.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public EBBankPayResponse queryPay(BankPayRequest bankPayRequest) {
        // Called before the request is built, as in PayImpl.pay.
        SdkInit.init();
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        Map<String, Object> map = new HashMap<>(5);
        // The bank detail sequence id, which PayImpl passed as the send key, identifies the
        // original payment here.
        map.put("tradeExSerial", paymentInfo.getBankDetailSeqId());
        map.put("payAccNo", paymentInfo.getAccNo());
        map.put("payCurCode", "01");
        // A fresh Sequence id is the send key and no token is passed. Unlike PayImpl.pay, there is
        // no catch, so send or parse errors propagate to the caller.
        String requestXml = SdkInit.send("yqwfw_queryPayStatus", Sequence.genSequence(), map);
        return parse(bankPayRequest, requestXml);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String str) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        JSONObject jsonRequestXml = JSONObject.parseObject(str);
        String statusCode = jsonRequestXml.getString("resultcode");
        String statusMsg = jsonRequestXml.getString("resultdesc");
        // 返回码不为 000000 则为未知
        if (!"000000".equals(statusCode)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayImpl_0",
                            "ebg-aqap-banks-zsb-opa", new Object[0]), statusCode, statusMsg);
        } else {
            JSONObject body = jsonRequestXml.getJSONObject("body");
            String payStatus = body.getString("tradeStatus");
            // Here "1" means success, while in the pay reply "1" means processing.
            if ("1".equals(payStatus)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "QueryPayImpl_1",
                                "ebg-aqap-banks-zsb-opa", new Object[0]), payStatus, ResManager.loadKDString("交易成功", "QueryPayImpl_1",
                                "ebg-aqap-banks-zsb-opa", new Object[0]));
            } else if ("2".equals(payStatus)) {
                // "2" leaves the payment SUBMITED, so it is still pending and has no final result.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行处理中", "QueryPayImpl_2",
                                "ebg-aqap-banks-zsb-opa", new Object[0]), payStatus, ResManager.loadKDString("交易处理中", "QueryPayImpl_3",
                                "ebg-aqap-banks-zsb-opa", new Object[0]));
            } else if ("3".equals(payStatus)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "QueryPayImpl_4",
                                "ebg-aqap-banks-zsb-opa", new Object[0]), payStatus, ResManager.loadKDString("交易失败", "QueryPayImpl_4",
                                "ebg-aqap-banks-zsb-opa", new Object[0]));
            } else {
                // Any other or missing tradeStatus is kept as the bank code with an UNKNOWN state.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "QueryPayImpl_0",
                                "ebg-aqap-banks-zsb-opa", new Object[0]), payStatus, ResManager.loadKDString("交易结果未知", "QueryPayImpl_0",
                                "ebg-aqap-banks-zsb-opa", new Object[0]));
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getBizCode() {
        // Same business code that queryPay passes to SdkInit.send.
        return "yqwfw_queryPayStatus";
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
