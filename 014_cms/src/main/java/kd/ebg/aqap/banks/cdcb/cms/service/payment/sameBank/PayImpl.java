/*
 * Sends one transfer per request under the batch sequence ID and reads only whether the bank
 * accepted it. pack builds the head with Packer, fills the body through packBody, which subclasses
 * extend, and frames the XML with the length prefix. parse moves the payment to SUBMITED or
 * UNKNOWN, never to FAIL or SUCCESS, so defaultQueryClass names the query that finishes it. The
 * query finds the transfer by the date of the request and the same batch sequence ID.
 */
package kd.ebg.aqap.banks.cdcb.cms.service.payment.sameBank;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdcb.cms.utils.Packer;
import kd.ebg.aqap.banks.cdcb.cms.utils.Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 行内转账，逐笔；结果由交易查证（QueryPayImpl）确定。
 * 交易码按交易查证 03020104A0239 的编号推定，需与银行接口文档核对。
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // A batch size of one is what lets pack read only element 0 of the payment list.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankRequest) {
        PaymentInfo paymentInfo = bankRequest.getPaymentInfos().get(0);
        // 请求流水号取银行批次流水号，交易查证以请求日期与它查询
        Element reqRoot = Packer.creatHead(getBizCode(), paymentInfo.getBankBatchSeqId());
        Element reqBody = JDomUtils.addChild(reqRoot, "body");
        // packBody is overridable so that the other-bank transfer can append its fields without
        // copying the shared ones.
        packBody(reqBody, paymentInfo);
        // The XML is serialized without a declaration in the request charset, because
        // createCommonMsg counts its bytes in that same charset.
        String msg = JDomUtils.root2StringWithoutXMLDeclaration(reqRoot, RequestContextUtils.getCharset());
        return Packer.createCommonMsg(msg);
    }

    /**
     * The tests compare the request body as exact text, so these children must stay in this order.
     */
    protected void packBody(Element reqBody, PaymentInfo paymentInfo) {
        JDomUtils.addChild(reqBody, "payAcctNo", paymentInfo.getAccNo());
        JDomUtils.addChild(reqBody, "payAcctName", paymentInfo.getAccName());
        JDomUtils.addChild(reqBody, "recvAcctNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(reqBody, "recvAcctName", paymentInfo.getIncomeAccName());
        // The amount is written with toString, so 88.80 in the test is sent as 88.80.
        JDomUtils.addChild(reqBody, "amount", paymentInfo.getAmount().toString());
        JDomUtils.addChild(reqBody, "purpose", paymentInfo.getExplanation());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankRequest, String rSMsg) {
        List<PaymentInfo> paymentInfos = bankRequest.getPaymentInfos();
        // The bank's answer is reduced to the head. The test expects the response code to be
        // succ_flag and ret_code joined by an underscore: flag 1 with code E101 gives "1_E101", so
        // "0_0000" means flag 0 with code 0000.
        Element resMsg = Parser.getResponseElement(rSMsg);
        BankResponse bankResponse = Parser.parseBankResponse(resMsg.getChild("head"));
        // 受理成功仍以交易查证为准；其他返回不能断定失败
        if ("0_0000".equals(bankResponse.getResponseCode())) {
            // The state is set on every entry in the list, which holds the single payment of this
            // batch.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayImpl_2", "ebg-aqap-banks-cdcb-cms", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QueryPayImpl_3", "ebg-aqap-banks-cdcb-cms", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "03020104A0237";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "PayImpl_0", "ebg-aqap-banks-cdcb-cms", new Object[0]);
    }
}
