/*
 * Submits one payment to the bank and records only whether it was accepted. doBiz packs the first
 * PaymentInfo into JSON, wraps it with UOBUtil.generateJWT, POSTs it to the payment endpoint and
 * lets parse set SUBMITED or UNKNOWN from the returned status. The final outcome is left to
 * QueryPayImpl, named by defaultQueryClass. Errors before sending become pay-fail exceptions,
 * while any error after sending is stored in the context and the method returns null so the status
 * query decides.
 */
package kd.ebg.aqap.banks.uob.dc.services.payment;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uob.dc.services.Api;
import kd.ebg.aqap.banks.uob.dc.utils.UOBUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.properties.BankAcntPropertyConfig;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;

import org.apache.http.client.methods.HttpPost;

public class PaymentImpl extends AbstractPayImpl implements IPay {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(PaymentImpl.class);

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        try {
            EBContext.getContext().setProcessFlag(PROCESS_PACK);
            String requestStr = pack(request);//组装业务报文/报文
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);
            // The inner try covers sending and parsing; the outer catch is reached only for
            // failures during packing or before the send.
            try {
                String response = UOBUtil.request(new HttpPost(UOBUtil.url(Api.PAYMENT.getName())), UOBUtil.generateJWT(requestStr));
                EBContext.getContext().setProcessFlag(PROCESS_PARSE);//流程标记为已解析
                return parse(request, response);//解析并告知EBCS单子状态
            } catch (Throwable e) {
                // 发送后出现的异常记录到上下文，结果交由付款查询确认
                EBContext.getContext().setThrowableAfterSend(e);
                return null;
            }
        } catch (Exception e) {
            EBContext.getContext().setExceptionMsg(e);
            String errorMsg = "";
            // Only a failure while the flag is still PROCESS_PACK gets the packing message;
            // otherwise the message is empty.
            if (PROCESS_PACK == EBContext.getContext().getProcessFlag()) {
                errorMsg = ResManager.loadKDString("打包银行付款请求报文出现异常。", "PaymentImpl_1", "ebg-aqap-banks-uob-dc", new Object[0]);
            }
            throw EBExceiptionUtil.payFailException(errorMsg, e);
        }
    }

    @Override
    public int getBatchSize() {
        // pack and parse read only the first PaymentInfo, so each batch must hold exactly one.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        JSONObject root = new JSONObject();
        // The same bankDetailSeqID is sent as both transactionReference and endToEndId;
        // QueryPayImpl later looks the payment up by this value as transactionReference.
        root.put("transactionReference", paymentInfo.getBankDetailSeqID());
        root.put("endToEndId", paymentInfo.getBankDetailSeqID());
        root.put("paymentType", "Y");
        root.put("remittanceInfo", paymentInfo.getExplanation());

        JSONObject originatorDetails = new JSONObject();
        JSONObject receiverDetails = new JSONObject();
        JSONObject paymentAmount = new JSONObject();

        JSONObject payer = new JSONObject();
        payer.put("accountNumber", paymentInfo.getAccNo());
        payer.put("accountCurrency", paymentInfo.getCurrency());
        payer.put("accountType", BankAcntPropertyConfig.getAccType(paymentInfo.getAccNo()));
        originatorDetails.put("account", payer);

        JSONObject payee = new JSONObject();
        payee.put("accountNumber", paymentInfo.getIncomeAccNo());
        payee.put("accountCurrency", paymentInfo.getCurrency());
        payee.put("accountType", "D");
        receiverDetails.put("account", payee);
        receiverDetails.put("accountName", paymentInfo.getIncomeAccName());
        // The payee's bank code is taken from the CNAPS field of the PaymentInfo.
        receiverDetails.put("bankCode", paymentInfo.getIncomeCnaps());

        paymentAmount.put("currency", paymentInfo.getCurrency());
        // The amount is put into the JSON as the PaymentInfo holds it, with no formatting here.
        paymentAmount.put("amount", paymentInfo.getAmount());

        root.put("originatorDetails", originatorDetails);
        root.put("receiverDetails", receiverDetails);
        root.put("paymentAmount", paymentAmount);

        String r = root.toJSONString();
        logger.info("Payload为{}", r);
        return r;
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String s) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        JSONObject root = JSONObject.parseObject(s);
        JSONObject transactionStatus = root.getJSONObject("transactionStatus");
        // A reply without transactionStatus gives UNKNOWN with an explanatory message rather than
        // a failure.
        if (transactionStatus == null) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    "", "",
                    ResManager.loadKDString("银行未返回交易结果信息。", "PaymentImpl_2", "ebg-aqap-banks-uob-dc", new Object[0]));
        } else {
            String code = transactionStatus.getString("code");
            String description = transactionStatus.getString("description");
            // "000000" only means the bank accepted the submission, so the state is SUBMITED, not
            // SUCCESS. Every other code becomes UNKNOWN rather than FAILED, leaving the result to
            // the status query.
            if ("000000".equalsIgnoreCase(code)) {
                //支付提交成功，等待QueryPay接口查询最终结果
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                        "", code, description);
            } else {
                //未知状态，等待QueryPay接口查询最终结果
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        "", code, description);
            }

        }

        // The same PaymentInfo list from the request is returned, with its state set in place.
        return new EBBankPayResponse(paymentInfos);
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

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Handles only payment records whose sub-business type is "pay", in any case.
        return "pay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }
}
