/*
 * Queries the bank for the status of one earlier transfer and maps the answer onto the payment.
 * pack puts the payment's bank detail sequence id into transId, wraps it in a header with service
 * code IESI109008, and signs it. parse checks the header return code, then reads transStatus from
 * the body and sets the state, code and message on each payment in the request. configFactory sets
 * the same endpoint and headers as the allocation PaymentImpl.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;

public class QueryImpl extends AbstractQueryPayImpl implements IQueryPay {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryImpl.class);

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
        // With one payment per request, pack and parse can rely on the first list element alone.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> payments = request.getPaymentInfos();
        // 转账状态查询
        JsonObject reqInfo = new JsonObject();
        // The allocation payment sends the same getBankDetailSeqID value as its transId, which
        // lets the bank match this query to that transfer.
        reqInfo.addProperty("transId", payments.get(0).getBankDetailSeqID());

        // The signed string returned here is the full request text.
        String reqstMsg = XMB_Packer.createHeadRoot("IESI109008", reqInfo);
        return XMB_Packer.sign(reqstMsg);
    }

    /**
     * {
     *  "HEAD": {
     *  "version": "v1.0",
     *  "msgId": "IESI109008_20200112085335_2ee2cd2e",
     *  "dateTime": "20200112085335",
     *  "signature": null
     *  },
     *  "body": {
     *  "transStatus": "0",
     *  "errCode": "IESE999999",
     *  "errMsg": "null",
     *  "transId": "D8707B8B4DA7562CE055000000000001",
     *  "batchFileNo": "D8707B8B4DA7562CE055000000000001013"
     *    }
     *  }
     */

    @SuppressWarnings("unused")
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String retMsgDecoded) {
        List<PaymentInfo> payments = request.getPaymentInfos();
        logger.info("银行返回报文为" + retMsgDecoded);

        BankResponse rsp = XMB_Parser.paseHeadRoot(retMsgDecoded);
        logger.info("银行返回码为" + rsp.getResponseCode() + "，解析完成------------！");

        String responseCode = rsp.getResponseCode();
        String responseMessage = rsp.getResponseMessage();
        // The header code passes if it is "00000" in any letter case or exactly "000000". Any
        // other code marks the payments UNKNOWN rather than FAIL, so a failed query never turns a
        // payment into a failure.
        if (!"00000".equalsIgnoreCase(responseCode) && !"000000".equals(rsp.getResponseCode())) {

            EBGBusinessUtils.setPaymentState(payments, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知", "QueryImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]), responseCode, responseMessage);
        } else {

            JsonParser jp1 = new JsonParser();
            // Only the code and message are taken from rsp, so the raw text is parsed again with
            // Gson to reach the body fields.
            JsonObject json2 = jp1.parse(retMsgDecoded).getAsJsonObject();
            JsonObject body = json2.get("body").getAsJsonObject();
            // transStatus may arrive as a JSON string such as "0"; Gson's getAsInt converts it. A
            // body without transStatus makes body.get return null and this call throws.
            int transStatus = body.get("transStatus").getAsInt();
            // A missing errCode or errMsg becomes an empty string. A JSON string "null", as in the
            // sample, is kept as the text "null".
            String errCode = body.get("errCode") == null ? "" : body.get("errCode").getAsString();
            String errMsg = body.get("errMsg") == null ? "" : body.get("errMsg").getAsString();
            // Mapping: 0 is SUCCESS, 2 is SUBMITED (still in progress), 1 is FAIL, and any other
            // value is UNKNOWN. For the sample body, transStatus "0" gives SUCCESS with errCode
            // "IESE999999".
            if (transStatus == 0) {//处理成功
                EBGBusinessUtils.setPaymentState(payments,
                        PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryImpl_0", "ebg-aqap-banks-xib-dc", new Object[0]), errCode, responseMessage);
            } else if (transStatus == 2) {//处理中
                // Non-success states join the header message and errMsg. For example, message "ok"
                // with errMsg "null" gives "ok||null".
                EBGBusinessUtils.setPaymentState(payments,
                        PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryImpl_1", "ebg-aqap-banks-xib-dc", new Object[0]), errCode, responseMessage + "||" + errMsg);
            } else if (transStatus == 1) {//处理失败
                EBGBusinessUtils.setPaymentState(payments,
                        PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryImpl_2", "ebg-aqap-banks-xib-dc", new Object[0]), errCode, responseMessage + "||" + errMsg);
            } else {
                EBGBusinessUtils.setPaymentState(payments,
                        PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知", "QueryImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]), errCode, responseMessage + "||" + errMsg);
            }
        }

        // The states were set on the request's own PaymentInfo objects, so the response wraps that
        // same list.
        return new EBBankPayResponse(payments);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Matches the service code that pack writes into the header.
        return "IESI109008";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("5.8转账状态查询(IESI109008)", "QueryImpl_4", "ebg-aqap-banks-xib-dc", new Object[0]);
    }

}
