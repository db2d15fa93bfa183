/*
 * Submits one payment to the bank and turns the bank's reply into a payment state. pack builds the
 * business JSON with Packer, then signs and encrypts it, and wraps both in an envelope that also
 * carries the bank certificate serial. parse checks two result codes, one on the outer reply and
 * one on the decrypted inner reply, before it reads the order state. A state this class leaves
 * pending is followed up by QueryPayImpl, which defaultQueryClass names.
 */
package kd.ebg.aqap.banks.bbgb.dc.services.payment;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.dc.BBGBMetaDataImpl;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.Packer;
import kd.ebg.aqap.banks.bbgb.dc.services.utils.SecurityUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class PayImpl extends AbstractPayImpl implements IPay {

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // Requests are posted to this path as JSON, which matches the string that pack returns.
        connectionFactory.setUri("/ebank-transfer/single_transfer/submitSingleTransfer.do");
        connectionFactory.setHttpHeader("Content-Type", "application/json");
    }

    @Override
    public int getBatchSize() {
        // A batch size of 1 keeps one payment in each request, and pack depends on this because it
        // reads only index 0.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {

        // Only the first payment is packed; any further entries in the list would be left out of
        // the request.
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        String dataJson = Packer.packPay(paymentInfo).toJSONString();

        // The signature and the ciphertext are both made from the same dataJson string, so any
        // change to the payload has to happen before these two calls.
        String signData = SecurityUtil.getInstance().getSign(dataJson);
        String ciphertext = SecurityUtil.getInstance().getEncry(dataJson);

        JSONObject resJson = new JSONObject();
        resJson.put("signData", signData);
        resJson.put("ciphertext", ciphertext);
        // The certificate serial comes from the bank parameters in the request context, looked up
        // under the key BBGBMetaDataImpl.bankPublicSN.
        resJson.put("bankCertSN", RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.bankPublicSN));

        return resJson.toJSONString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String bankResponse) {

        List<PaymentInfo> payInfos = request.getPaymentInfos();
        JSONObject bankResponseJson = JSONObject.parseObject(bankResponse);
        String sysCode = bankResponseJson.getString("sys_code");
        String sysMsg = bankResponseJson.getString("sys_msg");
        // Anything other than "0" throws before decryption is tried, and this includes a missing
        // sys_code: equalsIgnoreCase(null) is false, so the condition is true.
        if (!"0".equalsIgnoreCase(sysCode)) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("付款异常，银行返回错误码：%1$s错误信息:%2$s。",
                            "PayImpl_0", "ebg-aqap-banks-bbgb-dc", new Object[0]), sysCode, sysMsg));
        }
        String dataStr = bankResponseJson.getString("data");
        // The inner "data" field is ciphertext, and it must be decrypted before ec, em and the
        // order fields can be read.
        String data = SecurityUtil.getInstance().getDecry(dataStr);
        JSONObject dataJson = JSONObject.parseObject(data);
        String errorCode = dataJson.getString("ec");
        String errorMsg = dataJson.getString("em");
        // This is a second result check on the decrypted layer; it uses the same message resource
        // as the outer check but passes the inner code and text.
        if (!"0".equalsIgnoreCase(errorCode)) {
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("付款异常，银行返回错误码：%1$s错误信息:%2$s。",
                            "PayImpl_0", "ebg-aqap-banks-bbgb-dc", new Object[0]), errorCode, errorMsg));
        }
        JSONObject bodyJson = dataJson.getJSONObject("data");
        String stateCode = bodyJson.getString("orderState");
        String stateMsg = bodyJson.getString("orderMessage");
        // Codes 02, 90 and 95 all become SUBMITED here, so the payment stays pending until a
        // query. For example, orderState "90" gives SUBMITED in this class but SUCCESS in
        // QueryPayImpl; "91" gives FAIL, and any other value, null included, gives UNKNOWN.
        if ("02".equalsIgnoreCase(stateCode) || "90".equalsIgnoreCase(stateCode)
                || "95".equalsIgnoreCase(stateCode)) {
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "PayImpl_2", "ebg-aqap-banks-bbgb-dc", new Object[0]), stateCode, stateMsg);
        } else if ("91".equalsIgnoreCase(stateCode)) {
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败", "PayImpl_3", "ebg-aqap-banks-bbgb-dc", new Object[0]), stateCode, stateMsg);
        } else {
            EBGBusinessUtils.setPaymentState(payInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "PayImpl_4", "ebg-aqap-banks-bbgb-dc", new Object[0]), stateCode, stateMsg);
        }
        // The response wraps the same PaymentInfo objects whose state setPaymentState just
        // changed.
        return new EBBankPayResponse(payInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "submitSingleTransfer";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Every payment matches, so which payments reach this class is decided by
        // PretreatmentImpl's routing.
        return true;
    }
}
