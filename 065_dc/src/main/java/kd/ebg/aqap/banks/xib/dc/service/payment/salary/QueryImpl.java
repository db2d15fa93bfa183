/*
 * Looks up per-payment results for a salary batch sent by PaymentImpl. pack sends only the first
 * payment's bank batch sequence id as batchNo under code IESI109011, which relies on all payments
 * in the request belonging to one batch. parse checks the header code first: on a non-success code
 * it marks every payment UNKNOWN. Otherwise it parses the raw reply again, walks
 * body.transStatusList and updates each payment whose id matches a transId. Payments missing from
 * the list keep their earlier state, and list entries with no matching payment are ignored.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment.salary;

import com.google.gson.JsonArray;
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
        factory.setHttpHeader("Content-Type", "text/json");
        // Unlike the submission, the query also sends a GBK Accept-Charset header.
        factory.setHttpHeader("Accept-Charset", "GBK");
    }


    @Override
    public int getBatchSize() {
        return 50;
    }


    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        JsonObject body = new JsonObject();
        // The request is assumed to hold at least one payment; an empty list makes get(0) throw.
        body.addProperty("batchNo", paymentInfos.get(0).getBankBatchSeqId());
        String reqstMsg = XMB_Packer.createHeadRoot("IESI109011", body);
        return XMB_Packer.sign(reqstMsg);
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseText) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        BankResponse rsp = XMB_Parser.paseHeadRoot(responseText);
        String responseCode = rsp.getResponseCode();
        String responseMessage = rsp.getResponseMessage();
        // The same two codes as in the submission count as success, and any other code leaves
        // every payment UNKNOWN.
        if ((!"00000".equalsIgnoreCase(responseCode)) && (!"000000".equals(rsp.getResponseCode()))) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知", "QueryImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]), responseCode, responseMessage);
        } else {
            JsonParser jsonParser = new JsonParser();
            // The reply is parsed again as JSON to reach the body, because rsp is only used here
            // for its header code and message.
            JsonObject jsonObject = jsonParser.parse(responseText).getAsJsonObject();
            JsonObject body = jsonObject.get("body").getAsJsonObject();
            JsonArray transStatusList = body.get("transStatusList").getAsJsonArray();
            for (int i = 0; i < transStatusList.size(); i++) {
                JsonObject transStatusObject = transStatusList.get(i).getAsJsonObject();
                String transId = transStatusObject.get("transId").getAsString();
                // Matching is by transId, which the submission filled from each payment's id.
                PaymentInfo curPayInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, transId);
                if (null != curPayInfo) {
                    int transStatus = transStatusObject.get("transStatus").getAsInt();
                    // errCode and errMsg are read from the batch body, not from the entry, so
                    // every entry gets the same values. When the body lacks them, the header's
                    // code and message are used instead.
                    String errCode = body.get("errCode") == null ? rsp.getResponseCode() : body.get("errCode").getAsString();
                    String errMsg = body.get("errMsg") == null ? rsp.getResponseMessage() : body.get("errMsg").getAsString();
                    // Status codes map as follows: 0 to SUCCESS, 1 to FAIL, 2 to SUBMITED (still
                    // processing), and anything else to UNKNOWN. For example, status 2 with header
                    // message "ok" and errMsg "wait" stores "ok||wait".
                    if (transStatus == 0) {
                        // On success the stored message is the header message alone, without
                        // errMsg.
                        EBGBusinessUtils.setPaymentState(curPayInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryImpl_0", "ebg-aqap-banks-xib-dc", new Object[0]), errCode, responseMessage);
                    } else if (transStatus == 2) {
                        EBGBusinessUtils.setPaymentState(curPayInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryImpl_1", "ebg-aqap-banks-xib-dc", new Object[0]), errCode, responseMessage + "||" + errMsg);
                    } else if (transStatus == 1) {
                        EBGBusinessUtils.setPaymentState(curPayInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryImpl_2", "ebg-aqap-banks-xib-dc", new Object[0]), errCode, responseMessage + "||" + errMsg);
                    } else {
                        EBGBusinessUtils.setPaymentState(curPayInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易状态未知", "QueryImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]), errCode, responseMessage + "||" + errMsg);
                    }
                }
            }
        }
        // The payment infos were updated in place, and the response wraps that same list.
        return new EBBankPayResponse(paymentInfos);
    }


    @Override
    public String getDeveloper() {
        return "";
    }


    @Override
    public String getBizCode() {
        return "IESI109008";
    }


    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("5.8转账状态查询(IESI109008)", "QueryImpl_4", "ebg-aqap-banks-xib-dc", new Object[0]);
    }

}
