/*
 * Queries the bank for the status of one submitted payment and updates its state. Requests use the
 * same signed and encrypted envelope as PayImpl, but they go to a different path and carry
 * Packer.packQueryPay output. Replies pass the same two result checks, and the order state is
 * mapped with code 90 treated as a final success.
 */
package kd.ebg.aqap.banks.bbgb.dc.services.payment;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.dc.BBGBMetaDataImpl;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.Packer;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.SecurityUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // This is the status-query path; the JSON content type matches the envelope that pack
        // builds.
        connectionFactory.setUri("/ebank-transfer/single_transfer/updateOrderStatus.do");
        connectionFactory.setHttpHeader("Content-Type", "application/json");
    }

    @Override
    public int getBatchSize() {
        // One payment per query, and pack reads only index 0.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {

        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);

        // Only the query payload differs from PayImpl's; signing, encryption and the envelope
        // fields are built in the same way.
        String dataJson = Packer.packQueryPay(paymentInfo).toJSONString();

        String signData = SecurityUtil.getInstance().getSign(dataJson);
        String ciphertext = SecurityUtil.getInstance().getEncry(dataJson);

        JSONObject resJson = new JSONObject();
        resJson.put("signData", signData);
        resJson.put("ciphertext", ciphertext);
        // The certificate serial is read from the same bank parameter key that PayImpl uses.
        resJson.put("bankCertSN", RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.bankPublicSN));

        return resJson.toJSONString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String bankResponse) {


        List<PaymentInfo> payInfos = request.getPaymentInfos();
        JSONObject bankResponseJson = JSONObject.parseObject(bankResponse);
        String sysCode = bankResponseJson.getString("sys_code");
        String sysMsg = bankResponseJson.getString("sys_msg");
        // A non-"0" or missing sys_code throws before the data field is decrypted, so a failed
        // call never reaches the state mapping.
        if (!"0".equalsIgnoreCase(sysCode)) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("同步付款异常，银行返回错误码：%1$s错误信息:%2$s。", "QueryPayImpl_0", "ebg-aqap-banks-bbgb-dc", new Object[0]), sysCode, sysMsg));
        }
        String dataStr = bankResponseJson.getString("data");
        // The decrypted text must be JSON that holds ec, em and a data object; the calls below
        // expect that shape.
        String data = SecurityUtil.getInstance().getDecry(dataStr);
        JSONObject dataJson = JSONObject.parseObject(data);
        String errorCode = dataJson.getString("ec");
        String errorMsg = dataJson.getString("em");
        // An inner ec other than "0", null included, throws with the inner code and message.
        if (!"0".equalsIgnoreCase(errorCode)) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("同步付款异常，银行返回错误码：%1$s错误信息:%2$s。", "QueryPayImpl_0", "ebg-aqap-banks-bbgb-dc", new Object[0]), errorCode, errorMsg));
        }
        JSONObject bodyJson = dataJson.getJSONObject("data");
        String stateCode = bodyJson.getString("orderState");
        String stateMsg = bodyJson.getString("orderMessage");
        // Here only 02 and 95 remain pending as SUBMITED. For example, "95" keeps the payment open
        // for another query, while "90" moves it to SUCCESS.
        if ("02".equalsIgnoreCase(stateCode)
                || "95".equalsIgnoreCase(stateCode)) {
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayImpl_2", "ebg-aqap-banks-bbgb-dc", new Object[0]), stateCode, stateMsg);
        } else if ("90".equalsIgnoreCase(stateCode)) {
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayImpl_3", "ebg-aqap-banks-bbgb-dc", new Object[0]), stateCode, stateMsg);
        } else if ("91".equalsIgnoreCase(stateCode)) {
            // "91" gives FAIL; any other or missing orderState falls through to UNKNOWN instead of
            // being marked a success or a failure.
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayImpl_4", "ebg-aqap-banks-bbgb-dc", new Object[0]), stateCode, stateMsg);
        } else {
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QueryPayImpl_5", "ebg-aqap-banks-bbgb-dc", new Object[0]), stateCode, stateMsg);
        }
        return new EBBankPayResponse(payInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // This business code names the query operation and is separate from PayImpl's
        // submitSingleTransfer.
        return "updateOrderStatus";
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
