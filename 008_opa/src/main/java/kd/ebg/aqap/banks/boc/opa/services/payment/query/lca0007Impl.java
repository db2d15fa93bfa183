/*
 * Queries the bank for the outcome of one payment sent by lca0006Impl and turns the returned
 * status into a payment state. pack sends the request account's tripartite signing ID and the
 * payment's batch sequence ID as businessId through BOCUtil.goRequest. parse maps status A to
 * success and K and F to unknown. Statuses TxStatus reports as failed become failures, and any
 * other status TxStatus has a message for becomes submitted; a status without a message throws.
 * The new state is written onto the PaymentInfo objects in the request.
 */
package kd.ebg.aqap.banks.boc.opa.services.payment.query;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.opa.BankBussinessConfig;
import kd.ebg.aqap.banks.boc.opa.services.utils.BOCRequest;
import kd.ebg.aqap.banks.boc.opa.services.utils.BOCUtil;
import kd.ebg.aqap.banks.boc.opa.services.utils.TxStatus;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;

public class lca0007Impl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankPayRequest payRequest) {
        List<PaymentInfo> paymentInfos = payRequest.getPaymentInfos();
        // As in the payment pack, more than one payment is rejected, and an empty list fails at
        // get(0).
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("只支持单笔交易！", "lca0007Impl_0",
                    "ebg-aqap-banks-boc-opa",new Object[0]));
        }

        PaymentInfo paymentInfo = paymentInfos.get(0);

        BOCRequest request = new BOCRequest();
        BOCRequest.MsgBody msgBody = new BOCRequest.MsgBody();
        BankAcnt acnt = payRequest.getAcnt();


        JSONObject data = new JSONObject();
        // The signing ID and businessId are read the same way as in lca0006Impl, from the account
        // number and the batch sequence ID.
        String triSignId = BankBussinessConfig.getTriSignId(acnt.getAccNo());
        data.put("triSignId", triSignId);
        data.put("businessId", paymentInfo.getBankBatchSeqID());
        msgBody.setData(data.toJSONString());
        request.setMsgBody(msgBody);

        return BOCUtil.goRequest(request, payRequest.getHeader().getCustomerID());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest payRequest, String responseStr) {

        List<PaymentInfo> outBankPayBillList = payRequest.getPaymentInfos();

        JSONObject data = BOCUtil.handleResponse(responseStr);
        String status = data.getString("status");
        // When present, the bank's remittance message becomes a suffix such as ",R！" for a message
        // R. When it is empty it adds nothing, so the failure and submitted texts read as the
        // status message alone.
        String returnRemitMsg = data.getString("returnRemitMsg");
        if(StringUtils.isNotEmpty(returnRemitMsg)){
            returnRemitMsg = String.format(",%s！",returnRemitMsg);
        }else {
            returnRemitMsg = "";
        }
        // A, K and F are tested before TxStatus, so these codes take their states here whatever
        // TxStatus would say about them; all comparisons ignore case.
        if ("A".equalsIgnoreCase(status)) {
            //交易成功
            EBGBusinessUtils.setPaymentState(outBankPayBillList, PaymentState.SUCCESS, "", "", "");
        } else if ("K".equalsIgnoreCase(status)) {
            //交易未名
            EBGBusinessUtils.setPaymentState(outBankPayBillList, PaymentState.UNKNOWN, "", "", ResManager.loadKDString("交易未名", "lca0007Impl_1",
                    "ebg-aqap-banks-boc-opa",new Object[0]));
        } else if ("F".equalsIgnoreCase(status)) {
            // F 待差错处理
            EBGBusinessUtils.setPaymentState(outBankPayBillList, PaymentState.UNKNOWN, "", "", ResManager.loadKDString("待差错处理", "lca0007Impl_2",
                    "ebg-aqap-banks-boc-opa",new Object[0]));
        } else if (TxStatus.isFail(status)) {
            // Example: a failed status whose message is M, with remittance message R, gives the
            // failure text "M,R！".
            String statusMsg = TxStatus.statusMsg(status);
            // 交易失败
            EBGBusinessUtils.setPaymentState(outBankPayBillList, PaymentState.FAIL, "", "", String.format("%s%s", statusMsg, returnRemitMsg));
        } else {
            // 其他已知状态认定为提交成功,未知状态报错
            String statusMsg = TxStatus.statusMsg(status);
            // A status TxStatus has no message for stops parsing with an exception naming the
            // status, and no payment state has been set by this call at that point.
            if (statusMsg == null) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回未知的交易状态%s！", "lca0007Impl_3",
                        "ebg-aqap-banks-boc-opa",new Object[0]), status));
            }
            EBGBusinessUtils.setPaymentState(outBankPayBillList, PaymentState.SUBMITED, "", "",String.format("%s%s",statusMsg, returnRemitMsg));
        }
        return null;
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
    public void configFactory(ConnectionFactory connectionFactory) {
        // The connection points at the transaction-record query endpoint, with its own
        // interaction_id and the same product headers as lca0006Impl.
        connectionFactory.setUri("/eztdg-framework/igtb/finance/v1/queryTransRecord");
        connectionFactory.setHttpHeader("from_product", "third");
        connectionFactory.setHttpHeader("target_product", "IGTBNET-LCA");
        connectionFactory.setHttpHeader("Content-type", "application/json");
        connectionFactory.setHttpHeader("interaction_id", "o.tdg.igtbnet-lca0007");

    }
}
