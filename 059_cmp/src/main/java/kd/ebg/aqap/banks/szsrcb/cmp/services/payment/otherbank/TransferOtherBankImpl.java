/*
 * Submits a single transfer with transaction code 03020104B0211; the pretreatment routes
 * non-same-bank payments here. pack builds the common XML head, using the payment's bank batch
 * sequence id as the request number, which QueryPay later sends as reqSerialNo. It then fills the
 * body with the bank, account, amount and remark fields, and wraps the result with
 * Common.createCommonMsg. recv unwraps the reply through Common.parseRecvMsg. parse reads only the
 * head response code, so the final outcome comes from the query class that defaultQueryClass
 * names.
 */
package kd.ebg.aqap.banks.szsrcb.cmp.services.payment.otherbank;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Common;
import kd.ebg.aqap.banks.szsrcb.cmp.services.Packer;
import kd.ebg.aqap.banks.szsrcb.cmp.services.payment.QueryPay;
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
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TransferOtherBankImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // QueryPay is the class that resolves the SUBMITED and UNKNOWN states that parse leaves
        // behind.
        return QueryPay.class;
    }

    @Override
    public String getBizCode() {
        return "03020104B0211";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "TransferOtherBankImpl_3", "ebg-aqap-banks-szsrcb-cmp", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String recv(InputStream inputStream) {
        return Common.parseRecvMsg(super.recv(inputStream));
    }

    @Override
    public String pack(BankPayRequest paymentInfos) {
        PaymentInfo[] paymentInfoAsArray = paymentInfos.getPaymentInfoAsArray();
        String tr_code = "03020104B0211";

        //head的构造
        Element ap = Packer.createCommonHead(tr_code, paymentInfoAsArray[0].getBankBatchSeqId(), "0");
        Element body = ap.getChild("body");
        // bankFlag still follows is2SameBank rather than being fixed at "2", so a payment flagged
        // same-bank would be sent as "1".
        JDomUtils.addChild(body, "bankFlag", paymentInfoAsArray[0].is2SameBank() ? "1" : "2");//	行别标志，行内转账填写1，行间转账填写2
        JDomUtils.addChild(body, "urgentFlag", paymentInfoAsArray[0].is2Urgent() ? "1" : "0");//	加急标志，加急填写1，普通填写0，默认填写0
        JDomUtils.addChild(body, "rcvBankNo", paymentInfoAsArray[0].getIncomeCnaps());//	收款行CNAPS编号
        JDomUtils.addChild(body, "rcvBankName", paymentInfoAsArray[0].getIncomeBankName());// 收款行名称
        JDomUtils.addChild(body, "currency", paymentInfoAsArray[0].getCurrency());// 	币种
        JDomUtils.addChild(body, "payAcctNo", paymentInfoAsArray[0].getAccNo());// 	付款账号  S(40)
        JDomUtils.addChild(body, "payAcctName", paymentInfoAsArray[0].getAccName());// 	付款户名  S(200)

        // ROUND_DOWN truncates rather than rounds, so 100.129 is sent as "100.12". toPlainString
        // keeps exponent notation out of the amount field.
        String amount = paymentInfoAsArray[0].getAmount().setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
        JDomUtils.addChild(body, "amt", amount);//    交易金额 	S(17,2)
        JDomUtils.addChild(body, "rcvAcctNo", paymentInfoAsArray[0].getIncomeAccNo());// 	收款账号   S(40)
        JDomUtils.addChild(body, "rcvAcctName", paymentInfoAsArray[0].getIncomeAccName());//	收款户名   S(200)
        // Every payment is sent with tfrType "1".
        JDomUtils.addChild(body, "tfrType", "1");//	转账类型 (1：代理转账； 其它转账:否)
        // A null or empty explanation falls back to the localized default text. The same value is
        // used for both summary and postscript.
        JDomUtils.addChild(body, "summary", StringUtils.isEmpty(paymentInfoAsArray[0].getExplanation()) ? ResManager.loadKDString("银企付款", "TransferOtherBankImpl_0", "ebg-aqap-banks-szsrcb-cmp", new Object[0]) : paymentInfoAsArray[0].getExplanation());//	摘要
        JDomUtils.addChild(body, "postscript", StringUtils.isEmpty(paymentInfoAsArray[0].getExplanation()) ? ResManager.loadKDString("银企付款", "TransferOtherBankImpl_0", "ebg-aqap-banks-szsrcb-cmp", new Object[0]) : paymentInfoAsArray[0].getExplanation());//	附言

        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset());
        return Common.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest poRequest, String bankResponseMsg) {
        List<PaymentInfo> paymentInfos = poRequest.getPaymentInfos();//获取支付记录
        Element ap = JDomUtils.string2Root(bankResponseMsg, RequestContextUtils.getCharset());//转成xml
        Element head = ap.getChild("head");//解析head标签
        BankResponse bankResponse = Common.parseBankResponse(head);
        // A "0_0000" head code only means the bank accepted the request, so the payment is marked
        // SUBMITED, not SUCCESS. Any other code marks it UNKNOWN rather than FAIL, keeping the
        // head code and message as the bank detail.
        if ("0_0000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "TransferOtherBankImpl_1", "ebg-aqap-banks-szsrcb-cmp", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "TransferOtherBankImpl_2", "ebg-aqap-banks-szsrcb-cmp", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

}
