/*
 * Asks the bank for the final result of a payment submitted by PaymentImpl. pack identifies the
 * transaction by the same bankDetailSeqID, the date the record was inserted, the payer account and
 * the amount. doBiz sends that payload through UOBUtil.generateJWT on a GET, and parse maps the
 * returned status to SUCCESS or UNKNOWN. Any exception during packing, sending or parsing is
 * thrown as a service exception, and no state is set on that path.
 */
package kd.ebg.aqap.banks.uob.dc.services.payment;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.uob.dc.services.Api;
import kd.ebg.aqap.banks.uob.dc.utils.UOBUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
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

import org.apache.http.client.methods.HttpGet;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayImpl.class);

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        try {
            EBContext.getContext().setProcessFlag(PROCESS_PACK);
            String requestStr = pack(request);//组装业务报文/报文
            EBContext.getContext().setProcessFlag(PROCESS_CONNECTED);

            String response = UOBUtil.request(new HttpGet(UOBUtil.url(Api.QUERY_PAYMENT.getName())), UOBUtil.generateJWT(requestStr));
            // The stage flag is left at PROCESS_CONNECTED while parsing.
            return parse(request, response);//解析并告知EBCS单子状态
        } catch (Exception e) {
            EBContext.getContext().setExceptionMsg(e);
            // One generic message is used for every stage; the cause is kept in the context and in
            // the wrapped exception.
            String errorMsg = ResManager.loadKDString("查询付款出现异常。", "QueryPayImpl_0", "ebg-aqap-banks-uob-dc", new Object[0]);
            throw EBExceiptionUtil.serviceException(errorMsg, e);
        }
    }

    @Override
    public int getBatchSize() {
        // pack() and parse() only read the first PaymentInfo, so batches must hold exactly one,
        // as on the payment side.
        return 1;
    }


    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        JSONObject root = new JSONObject();
        JSONObject transaction = new JSONObject();
        transaction.put("transactionReference", paymentInfo.getBankDetailSeqID());
        // The query date is taken from the record's insert time, formatted day-first as ddMMyyyy.
        LocalDateTime insertTime = paymentInfo.getInsertTime();

        String transactionDate = insertTime.format(DateTimeFormatter.ofPattern("ddMMyyyy"));
        transaction.put("transactionDate", transactionDate);

        JSONObject account = new JSONObject();
        account.put("accountNumber", paymentInfo.getAccNo());
        account.put("accountCurrency", paymentInfo.getCurrency());
        account.put("accountType", BankAcntPropertyConfig.getAccType(paymentInfo.getAccNo()));
        transaction.put("account", account);

        JSONObject paymentAmount = new JSONObject();
        paymentAmount.put("currency", paymentInfo.getCurrency());
        paymentAmount.put("amount", paymentInfo.getAmount());
        // Currency and amount are sent as the PaymentInfo holds them, matching what PaymentImpl
        // submitted.
        transaction.put("paymentAmount", paymentAmount);
        root.put("transaction", transaction);

        String r = root.toJSONString();
        logger.info("Payload为{}", r);
        return r;
    }

    /**
     * Reads the same transactionStatus shape as the payment reply, but here "000000" is treated as
     * the final result, SUCCESS. A missing status or any other code gives UNKNOWN, so this class
     * never marks a payment FAILED.
     */
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String s) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        JSONObject root = JSONObject.parseObject(s);
        JSONObject transactionStatus = root.getJSONObject("transactionStatus");
        if (transactionStatus == null) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    "", "",
                    ResManager.loadKDString("银行未返回交易结果信息。", "QueryPayImpl_1", "ebg-aqap-banks-uob-dc", new Object[0]));
        } else {
            String code = transactionStatus.getString("code");
            String description = transactionStatus.getString("description");
            if ("000000".equalsIgnoreCase(code)) {
                //支付提交成功,最终结果
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                        "", code, description);
            } else {
                //未知状态
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        "", code, description);
            }
        }

        // Returns the request's own PaymentInfo list with the first entry's state updated in
        // place.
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
}
