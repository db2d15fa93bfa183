/*
 * Builds and reads the message for one same-bank transfer on the bank's JSON API. pack accepts a
 * single PaymentInfo and maps its payer, payee, amount and memo into a JSON body. Unlike the
 * interbank path, it sends no receiving-bank fields and no transfer type. The body is wrapped in a
 * header for code IESI109005 and signed through XMB_Packer. parse reads the header through
 * XMB_Parser and, on code 00000, turns the body's transStatus into a state on the first
 * PaymentInfo.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment.pay;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
 * 同行转账
 */
public class SamePaymentImpl extends AbstractPayImpl implements IPay {
    @Override
    public void configFactory(ConnectionFactory factory) {
        // These are the same endpoint and headers as OtherPaymentImpl, so only the packed body and
        // business code differ.
        factory.setUri("/ifspesi/dbe/api");
        factory.setHttpHeader("Content-Type", "text/json");
        factory.setHttpHeader("Accept-Charset", "GBK");
    }

    @Override
    public int getBatchSize() {
        // One payment per request, and pack throws when given more.
        return 1;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        // Names QueryImpl as the status query paired with this payment type.
        return QueryImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfoList = bankPayRequest.getPaymentInfos();
        PaymentInfo[] paymentInfos = paymentInfoList.toArray(new PaymentInfo[paymentInfoList.size()]);
        String result = "";
        // An empty list is not caught here, and it fails at paymentInfos[0] with an
        // ArrayIndexOutOfBoundsException.
        if (paymentInfos.length > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("当前不支持批量付款。", "PaymentImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos[0];
        result = getJsonFromSameBank(paymentInfo);
        return result;
    }

    private String getJsonFromSameBank(PaymentInfo paymentInfo) throws EBServiceException{
        JsonObject body = new JsonObject();
        body.addProperty("transId", paymentInfo.getBankDetailSeqID()); // 企业流水号，唯一
        body.addProperty("accountNo", paymentInfo.getAccNo()); // 转出账号
        body.addProperty("debitAcctName", paymentInfo.getAccName()); // 转出账户名称
        body.addProperty("creditAcctNo", paymentInfo.getIncomeAccNo());
        body.addProperty("creditAcctName", paymentInfo.getIncomeAccName()); // 转入方户名
        // The amount goes out as its BigDecimal string with its scale kept, for example "800.00".
        body.addProperty("amount", paymentInfo.getAmount() + ""); // 金额
        body.addProperty("currency", "CNY"); // 币种
        String exp = paymentInfo.getExplanation();
        body.addProperty("paymentUsage", exp); // 用途
        // The KD marker reaches addtlInf only, and paymentUsage keeps the plain explanation. The
        // flag call comes first, so the appended id is read after it. For example, "fee" with id
        // "B7" gives "feeKD@B7".
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            exp = exp + "KD@" + paymentInfo.getBankDetailSeqID();
        }
        body.addProperty("addtlInf", exp); // 交易附言
        // The body must be complete before this call, since the header and the signature are built
        // from it as a whole.
        String reqstMsg = XMB_Packer.createHeadRoot("IESI109005", body);

        return XMB_Packer.sign(reqstMsg); // 签名
    }



    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // Only the first payment gets a state, and with a batch size of one that is the only
        // payment.
        PaymentInfo paymentInfo = paymentInfos[0];
        String retMsgDecoded = rspStr;

        BankResponse rsp = XMB_Parser.paseHeadRoot(retMsgDecoded);
        // A success code is matched ignoring case, and every other header code falls through to
        // UNKNOWN below.
        if ("00000".equalsIgnoreCase(rsp.getResponseCode())) {
            JsonParser jsonParser = new JsonParser();
            // The raw reply is parsed again as JSON. A missing "body" or "transStatus" makes
            // Gson's get return null, and the next call throws.
            JsonObject jsonObject = jsonParser.parse(retMsgDecoded).getAsJsonObject();
            JsonObject body = jsonObject.get("body").getAsJsonObject();
            int transStatus = body.get("transStatus").getAsInt();
            // transStatus 0, 1 and 2 all map to SUBMITED with that number as the bank code, and
            // anything else, such as 5, maps to UNKNOWN.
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
            // On a header failure, the header's code and message are kept and the payment is left
            // UNKNOWN.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
        }
        // Wraps the same array that was just updated, so the states set above are returned.
        return new EBBankPayResponse(Arrays.asList(paymentInfos));
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Returns false for any payment.
        return false;
    }

    @Override
    public String getDeveloper() {
        return "XYZ";
    }

    @Override
    public String getBizCode() {
        // Must match the code given to createHeadRoot in getJsonFromSameBank.
        return "IESI109005";
    }

    @Override
    public String getBizDesc() {
        // Shares its text and resource key with OtherPaymentImpl, naming both codes.
        return ResManager.loadKDString("跨行转账（IESI109009），同行转账（IESI109005）", "PaymentImpl_6", "ebg-aqap-banks-xib-dc", new Object[0]);
    }
}
