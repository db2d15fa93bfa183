/*
 * Sends one enterprise transfer to a non-individual payee through the bank's entRemitConsign
 * endpoint and maps the immediate reply to a payment state. pack builds the JSON body from the
 * single PaymentInfo plus the account's tri-party signing ID. parse marks the payment failed or
 * submitted from the returned status. match routes only non-individual payees here, and
 * lca0007Impl is named as the default query class for later status checks.
 */
package kd.ebg.aqap.banks.boc.opa.services.payment.company;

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
 * 支付-企业转账（收款方非个人）
 */
public class lca0005Impl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // A batch size of 0 is reported, while pack itself enforces one payment per request.
        return 0;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Submitted payments are followed up through lca0007Impl.
        return lca0007Impl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // More than one payment is rejected. An empty list is not checked here and fails at
        // get(0).
        if (paymentInfos.size() > 1)
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("只支持单笔交易！", "lca0005Impl_0",
                    "ebg-aqap-banks-boc-opa", new Object[0]));
        PaymentInfo paymentInfo = paymentInfos.get(0);

        BOCRequest request = new BOCRequest();
        BOCRequest.MsgBody msgBody = new BOCRequest.MsgBody();

        BankAcnt acnt = bankPayRequest.getAcnt();
        JSONObject data = new JSONObject();
        // Without a tri-party signing ID for the paying account, the payment is refused before any
        // request is built.
        String triSignId = BankBussinessConfig.getTriSignId(acnt.getAccNo());
        if (StringUtils.isEmpty(triSignId))
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("三方签约ID为空,请先进行三方签约。", "lca0005Impl_1",
                    "ebg-aqap-banks-boc-opa", new Object[0]));
        data.put("triSignId", triSignId);
        // The bank batch sequence ID is sent as businessId, tying the bank's record to this
        // payment.
        data.put("businessId", paymentInfo.getBankBatchSeqID());
        data.put("payerAcctNum", paymentInfo.getAccNo());
        data.put("payeeAcctNum", paymentInfo.getIncomeAccNo());
        data.put("payeeAccountName", paymentInfo.getIncomeAccName());
        // bocFla is sent as 1 for a same-bank payee and 0 otherwise.
        data.put("bocFla", paymentInfo.is2SameBank() ? 1 : 0);
        data.put("amount", paymentInfo.getAmount());
        data.put("currency", paymentInfo.getCurrency());
        data.put("payType", 0);
        msgBody.setData(data.toJSONString());
        request.setMsgBody(msgBody);

        // The packed message comes from BOCUtil.goRequest, using the customer ID from the request
        // header.
        return BOCUtil.goRequest(request, bankPayRequest.getHeader().getCustomerID());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        JSONObject data = BOCUtil.handleResponse(response);

        /*
         * B、7D 视为失败，其余视为已提交
         * */
        String status = data.getString("status");

        // Status is compared case-insensitively, and only B or 7D mean failure; a missing or
        // unknown status falls to the else branch and counts as submitted.
        if ("B".equalsIgnoreCase(status) || "7D".equalsIgnoreCase(status)) {
            // The state is applied to every PaymentInfo in the request, which pack limits to one.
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
        // Individual payees are excluded, so only non-individual receivers are handled by this
        // transfer.
        return !paymentInfo.is2Individual();
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI and these headers select the lca0005 transaction on the bank gateway.
        factory.setUri("/eztdg-framework/igtb/finance/v1/entRemitConsign");
        factory.setHttpHeader("from_product", "third");
        factory.setHttpHeader("target_product", "IGTBNET-LCA");
        factory.setHttpHeader("Content-type", "application/json");
        factory.setHttpHeader("interaction_id", "o.tdg.igtbnet-lca0005");//交易码
    }


}
