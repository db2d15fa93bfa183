/*
 * Builds and interprets the bank request for a single payment to an individual account. pack
 * checks that one payment is given and that the request account has a tripartite signing ID. It
 * then fills a JSON data object from that payment and returns the string produced by
 * BOCUtil.goRequest. parse reads the returned status and marks every payment in the request as
 * failed or submitted. configFactory sets the endpoint and headers, match limits this handler to
 * payments flagged as going to individuals, and defaultQueryClass names lca0007Impl as the class
 * that queries the result afterwards.
 */
package kd.ebg.aqap.banks.boc.opa.services.payment.individual;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boc.opa.BankBussinessConfig;
import kd.ebg.aqap.banks.boc.opa.services.payment.query.lca0007Impl;
import kd.ebg.aqap.banks.boc.opa.services.utils.BOCRequest;
import kd.ebg.aqap.banks.boc.opa.services.utils.BOCUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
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

/**
 * LCA0006
 * 对私单笔付款
 */
public class lca0006Impl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return lca0007Impl.class;
    }

    @Override
    public String pack(BankPayRequest payRequest) {
        List<PaymentInfo> paymentInfos = payRequest.getPaymentInfos();
        // Only one payment is accepted, so a list of two or more is rejected here. An empty list
        // passes this check and fails at get(0) with an IndexOutOfBoundsException.
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("只支持单笔交易！", "lca0006Impl_0",
                    "ebg-aqap-banks-boc-opa",new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);

        BOCRequest request = new BOCRequest();
        BOCRequest.MsgBody msgBody = new BOCRequest.MsgBody();
        BankAcnt acnt = payRequest.getAcnt();


        JSONObject data = new JSONObject();
        // The signing ID is looked up by the request account's number, not the payment's payer
        // account. When the lookup yields an empty ID, packing stops with a service exception
        // before any request is built.
        String triSignId = BankBussinessConfig.getTriSignId(acnt.getAccNo());
        if(StringUtils.isEmpty(triSignId)){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("三方签约ID为空,请先进行三方签约。", "lca0006Impl_1",
                    "ebg-aqap-banks-boc-opa",new Object[0]));
        }
        data.put("triSignId", triSignId);
        // The batch sequence ID sent as businessId is read the same way by lca0007Impl's query.
        data.put("businessId", paymentInfo.getBankBatchSeqID());
        data.put("payerAcctNum", paymentInfo.getAccNo());
        data.put("payeeAcctNum", paymentInfo.getIncomeAccNo());
        data.put("payeeAccountName", paymentInfo.getIncomeAccName());
        // bocFla is 1 when is2SameBank reports the payee at the same bank, otherwise 0; payType
        // below is always 0.
        data.put("bocFla", paymentInfo.is2SameBank() ? 1 : 0);
        data.put("amount", paymentInfo.getAmount());
        data.put("currency", paymentInfo.getCurrency());
        data.put("payType", 0);

        msgBody.setData(data.toJSONString());
        request.setMsgBody(msgBody);

        return BOCUtil.goRequest(request, payRequest.getHeader().getCustomerID());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest payRequest, String reponseStr) {

        List<PaymentInfo> paymentInfos = payRequest.getPaymentInfos();

        JSONObject data = BOCUtil.handleResponse(reponseStr);
        // Any status other than B or 7D, compared case-insensitively, leaves the payment SUBMITED,
        // and so does a missing status, since null compares unequal; the outcome is then left to
        // the query class.
        String status = data.getString("status");
        //状态'B'或'7D'视为失败,其余视为已提交
        if ("B".equalsIgnoreCase(status) || "7D".equalsIgnoreCase(status)) {
            // Every payment in the list gets the same state with empty codes and message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", "", "");
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", "", "");
        }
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
        // This handler is chosen for a payment only when it is flagged as going to an individual.
        return paymentInfo.is2Individual();
    }

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        // The connection points at the single-remittance endpoint. The interaction_id header is
        // specific to this service, while the product headers match lca0007Impl.
        connectionFactory.setUri("/eztdg-framework/igtb/finance/v1/psnRemitConsign");
        connectionFactory.setHttpHeader("from_product", "third");
        connectionFactory.setHttpHeader("target_product", "IGTBNET-LCA");
        connectionFactory.setHttpHeader("Content-type", "application/json");
        connectionFactory.setHttpHeader("interaction_id", "o.tdg.igtbnet-lca0006");

    }
}
