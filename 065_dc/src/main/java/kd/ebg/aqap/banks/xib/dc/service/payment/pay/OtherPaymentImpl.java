/*
 * Builds and reads the message for one interbank transfer on the bank's JSON API. pack accepts a
 * single PaymentInfo and maps its payer, payee, receiving bank, amount and memo into a JSON body.
 * It picks a transfer type from the urgency flag and the amount, then wraps the body in a header
 * for code IESI109009 and signs it through XMB_Packer. parse reads the reply header through
 * XMB_Parser and, when the code is 00000, maps the body's transStatus to a state on the first
 * PaymentInfo. QueryImpl is named as the paired status query.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment.pay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.banks.xib.dc.service.payment.QueryImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 跨行转账
 */
public class OtherPaymentImpl extends AbstractPayImpl implements IPay {
    @Override
    public void configFactory(ConnectionFactory factory) {
        // SamePaymentImpl sets the same path and headers, so the two transfers differ only in the
        // message that pack builds.
        factory.setUri("/ifspesi/dbe/api");
        factory.setHttpHeader("Content-Type", "text/json");
        factory.setHttpHeader("Accept-Charset", "GBK");
    }

    @Override
    public int getBatchSize() {
        // Each request carries one payment, and pack enforces this by rejecting any list longer
        // than one.
        return 1;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        PaymentInfo[] paymentInfos = paymentInfoList.toArray(new PaymentInfo[paymentInfoList.size()]);
        String result = "";
        // Only "more than one" is rejected here, so an empty list passes this check and then fails
        // at paymentInfos[0] with an ArrayIndexOutOfBoundsException instead of a service
        // exception.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("当前不支持批量付款。", "PaymentImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos[0];
        result = getJsonFromNotSameBank(paymentInfo);  // 跨行转账
        return result;
    }

    private String getJsonFromNotSameBank(PaymentInfo paymentInfo) throws EBServiceException {
        JsonObject body = new JsonObject();
        body.addProperty("transId", paymentInfo.getBankDetailSeqID()); // 企业流水号，唯一
        body.addProperty("accountNo", paymentInfo.getAccNo()); // 转出账号
        body.addProperty("debitAcctName", paymentInfo.getAccName()); // 转出账户名称
        body.addProperty("creditAcctNo", paymentInfo.getIncomeAccNo()); // 转入账号
        body.addProperty("creditAcctName", paymentInfo.getIncomeAccName()); // 转入方户名
        body.addProperty("receiveBankNo", paymentInfo.getIncomeCnaps()); // 收款行行号
        body.addProperty("receiveBankName", paymentInfo.getIncomeBankName()); // 收款行行名
        // The BigDecimal is sent in its string form with its scale kept, so 1234.50 goes out as
        // "1234.50".
        body.addProperty("amount", paymentInfo.getAmount() + ""); // 金额
        body.addProperty("currency", "CNY"); // 币种
        String exp = paymentInfo.getExplanation();
        body.addProperty("paymentUsage", exp); // 用途
        // paymentUsage has already taken the bare explanation, and only addtlInf gets the marker.
        // setKdFlagIDByBankDetailSeqID runs before the concatenation, so the marker uses the
        // sequence id as it stands after that call. For example, explanation "rent" with id "A1"
        // gives addtlInf "rentKD@A1".
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            exp = exp + "KD@" + paymentInfo.getBankDetailSeqID();
        }
        body.addProperty("addtlInf", exp); // 交易附言
        // Type 1 is chosen only for a non-urgent payment whose amount is missing or at most 50000.
        // Because compareTo ignores scale, 50000.00 gives 1, while 50000.01 gives 2, and an urgent
        // 10 also gives 2.
        if (!paymentInfo.is2Urgent() && (paymentInfo.getAmount() == null || paymentInfo.getAmount().compareTo(new BigDecimal(50000)) <= 0)) {
            body.addProperty("transType", 1); // 普通
        } else {
            body.addProperty("transType", 2); // 即时
        }
        // The header is built with the interbank code IESI109009, and the message is then signed as
        // a whole. Any change to the body must happen before this call.
        String reqstMsg = XMB_Packer.createHeadRoot("IESI109009", body);

        return XMB_Packer.sign(reqstMsg); // 签名
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // The state is written only to the first element, which with a batch size of one is the
        // whole request.
        PaymentInfo paymentInfo = paymentInfos[0];
        String retMsgDecoded = rspStr;

        BankResponse rsp = XMB_Parser.paseHeadRoot(retMsgDecoded);

        // The header code is compared case-insensitively, and any other code, including a missing
        // one, takes the else branch.
        if ("00000".equalsIgnoreCase(rsp.getResponseCode())) {
            JsonParser jsonParser = new JsonParser();
            // The whole reply is parsed again to reach the body. If "body" or "transStatus" is
            // absent, Gson's get returns null and the chained call throws.
            JsonObject jsonObject = jsonParser.parse(retMsgDecoded).getAsJsonObject();
            JsonObject body = jsonObject.get("body").getAsJsonObject();
            int transStatus = body.get("transStatus").getAsInt();
            // Values 0, 1 and 2 all become SUBMITED, with transStatus recorded as the bank code.
            // Any other value, such as 3, gives UNKNOWN. Every branch takes its message from the
            // header.
            if (transStatus == 0) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", String.valueOf(transStatus), rsp.getResponseMessage());
            } else if (transStatus == 1) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", String.valueOf(transStatus), rsp.getResponseMessage());
            } else if (transStatus == 2) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", String.valueOf(transStatus), rsp.getResponseMessage());
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", String.valueOf(transStatus), rsp.getResponseMessage());
            }
        } else {
            // When the header is not a success, the header's own code and message are recorded and
            // the state is UNKNOWN, not a failure state.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
        }
        // The list wraps the same array that was updated above, so the returned payments carry the
        // new states.
        return new EBBankPayResponse(Arrays.asList(paymentInfos));
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Answers false for every payment.
        return false;
    }

    @Override
    public String getDeveloper() {
        return "XYZ";
    }

    @Override
    public String getBizCode() {
        // Must stay equal to the code passed to createHeadRoot in getJsonFromNotSameBank.
        return "IESI109009";
    }

    @Override
    public String getBizDesc() {
        // The text and resource key are shared with SamePaymentImpl and name both transfer codes.
        return ResManager.loadKDString("跨行转账（IESI109009），同行转账（IESI109005）", "PaymentImpl_6", "ebg-aqap-banks-xib-dc", new Object[0]);
    }
}
