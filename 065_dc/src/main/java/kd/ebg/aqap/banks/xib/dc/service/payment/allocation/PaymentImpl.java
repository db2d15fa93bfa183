/*
 * Sends one fund-allocation transfer between a parent account and a sub account. pack chooses the
 * direction and transaction type from the payment's use text, adds the amount, CNY currency and
 * explanation, and signs a message with service code IESI109007. parse turns the header code and
 * body transStatus into SUBMITED, FAIL or UNKNOWN. SUCCESS is never set here; the final result
 * comes from QueryImpl, which defaultQueryClass names. PretreatmentImpl routes allocation payments
 * to this class by its name.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment.allocation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;

public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/ifspesi/dbe/api");
        //http请求头格式为{"Content-Type" : "text/json"}
        factory.setHttpHeader("Content-Type", "text/json");
        //http请求头格式为{"Accept-Charset" : "GBK"}
        factory.setHttpHeader("Accept-Charset", "GBK");
    }

    @Override
    public int getBatchSize() {
        // Only one payment goes into each request, so pack and parse read the first element alone.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments left SUBMITED are checked with IESI109008, using the transId this class sends.
        return QueryImpl.class;
    }

    @Override
    public boolean match(PaymentInfo payment) {
        // Returns false for every payment. The class is picked by the name PretreatmentImpl sets,
        // not by matching.
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> payments = request.getPaymentInfos();
        PaymentInfo paymentInfo = payments.get(0);

        JsonObject reqInfo = new JsonObject();
        // 交易ID
        reqInfo.addProperty("transId", paymentInfo.getBankDetailSeqID());
        // The label comes from ResManager, so the comparison uses the current resource text. A
        // null use text fails equalsIgnoreCase and takes the else branch. Example: use "资金下拨",
        // accNo A, incomeAccNo B gives parCorpAcctNo A, subCorpAcctNo B, transType 5.
        if (ResManager.loadKDString("资金下拨", "PaymentImpl_0", "ebg-aqap-banks-xib-dc", new Object[0]).equalsIgnoreCase(paymentInfo.getUseCn())) {
            //母公司账号
            reqInfo.addProperty("parCorpAcctNo", paymentInfo.getAccNo());
            //子公司账号
            reqInfo.addProperty("subCorpAcctNo", paymentInfo.getIncomeAccNo());
            //交易类型
            reqInfo.addProperty("transType", 5);
        } else {
            // In the other direction the roles swap: the income account is the parent, the paying
            // account is the sub account, and transType is 4.
            reqInfo.addProperty("parCorpAcctNo", paymentInfo.getIncomeAccNo());
            reqInfo.addProperty("subCorpAcctNo", paymentInfo.getAccNo());
            reqInfo.addProperty("transType", 4);
        }
        // The amount is sent in its string form, and the currency is fixed, not read from the
        // payment.
        reqInfo.addProperty("amount", paymentInfo.getAmount() + "");
        reqInfo.addProperty("currency", "CNY");
        String explanation = paymentInfo.getExplanation();
        // When the configuration flag is on, the flag ID is set from the bank detail sequence id
        // and that id is appended after "KD@". For example, explanation "rent" with id "123" is
        // sent as "rentKD@123".
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            PaymentUtil.setKdFlagIDByBankDetailSeqID(paymentInfo);
            explanation += "KD@" + paymentInfo.getBankDetailSeqID();
        }
        reqInfo.addProperty("addtlInf", explanation);
        // The body is wrapped in a header with this class's business code, then signed; the signed
        // text is the request.
        String reqstMsg = XMB_Packer.createHeadRoot("IESI109007", reqInfo);
        return XMB_Packer.sign(reqstMsg);
    }

    /**
     * {
     *  "HEAD": {
     *  "version": "v1.0",
     *  "msgId": "IESI109007_20200107173255_2bed5d7b",
     *  "dateTime": "20200107173255",
     *  "signature": null
     *   },
     *  "body": {
     *  "transStatus": "0",
     *  "transTime": "20200107173254",
     *  "errCode": "0",
     *  "errMsg": "null",
     *  "transId": "1f5836f70d3f4b1db362521b0703014b",
     *  "retSerialNo": "20200107173254083"
     *  }
     *  }
     */

    @Override
    public String getBizCode() {
        return "IESI109007";
    }

    @SuppressWarnings("resource")
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String retMsgDecoded) {
        List<PaymentInfo> payments = request.getPaymentInfos();
        PaymentInfo paymentInfo = payments.get(0);
        EBGLogger logger = EBGLogger.getInstance().getLogger(this.getClass());

        BankResponse rsp = XMB_Parser.paseHeadRoot(retMsgDecoded);
        // Only "00000" in any letter case is accepted here. Any other header code leaves the
        // payment UNKNOWN, not FAIL.
        if ("00000".equalsIgnoreCase(rsp.getResponseCode())) {

            JsonParser jp1 = new JsonParser();
            JsonObject json2 = jp1.parse(retMsgDecoded).getAsJsonObject();
            JsonObject body = json2.get("body").getAsJsonObject();
            int transStatus = body.get("transStatus").getAsInt();
            // Both 0 and 2 mean the bank accepted the transfer, so both give SUBMITED and leave
            // confirmation to the query. 1 gives FAIL, and any other value gives UNKNOWN. The
            // status text stays empty, and the header code and message are stored.
            if (transStatus == 0) { //成功
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", rsp.getResponseCode(), rsp.getResponseMessage());
            } else if (transStatus == 1) { // 失败
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, "", rsp.getResponseCode(), rsp.getResponseMessage());
            } else if (transStatus == 2) { //处理中判定为受理成功
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, "", rsp.getResponseCode(), rsp.getResponseMessage());
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
            }
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
        }

        // The state was set on the request's own first PaymentInfo, so the same list is returned.
        return new EBBankPayResponse(payments);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金归集上划/下拨。", "PaymentImpl_2", "ebg-aqap-banks-xib-dc", new Object[0]);
    }

    @Override
    public String getDeveloper() {
        return "HSQ";
    }

}
