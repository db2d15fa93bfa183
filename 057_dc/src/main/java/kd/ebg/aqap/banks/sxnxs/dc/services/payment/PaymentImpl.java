package kd.ebg.aqap.banks.sxnxs.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sxnxs.dc.services.utils.AmountUtil;
import kd.ebg.aqap.banks.sxnxs.dc.services.utils.MessageUtil;
import kd.ebg.aqap.banks.sxnxs.dc.services.utils.ParserRsp;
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
 * Single transfer, same bank or other bank, sent as message YQBC01 under code S21510; the request's
 * serial number is the payment's detail serial, by which QryPaymentImpl asks for the result.
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One transfer per request: pack reads only the first payment, and the Body has room for
        // one.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // The Head serial is the payment's detail serial rather than a fresh one. QryPaymentImpl
        // sends this same value back as OrgSeqNo to name the transfer.
        Element Request = MessageUtil.getHead("S21510", "YQBC01", paymentInfo.getBankDetailSeqId());
        Element Body = new Element("Body");
        JDomUtils.addChild(Body, "AcctNo", paymentInfo.getAccNo());//付款账号
        JDomUtils.addChild(Body, "AcctName", paymentInfo.getAccName());//付款户名
        JDomUtils.addChild(Body, "OaAcctNo", paymentInfo.getIncomeAccNo());//收款账号
        JDomUtils.addChild(Body, "OaAcctName", paymentInfo.getIncomeAccName());//收款户名
        JDomUtils.addChild(Body, "OaBankNo", paymentInfo.getIncomeCnaps());//收款行行号
        JDomUtils.addChild(Body, "OaBankName", paymentInfo.getIncomeBankName());//收款行名称
        JDomUtils.addChild(Body, "SameBankFlag", paymentInfo.is2SameBank() ? "1" : "0");//1 本行，0 他行
        JDomUtils.addChild(Body, "UrgentFlag", paymentInfo.is2Urgent() ? "1" : "0");//1 加急，0 普通
        JDomUtils.addChild(Body, "CCY", paymentInfo.getCurrency());//币种
        // Sent in whole fen, e.g. 12345.67 yuan goes out as 1234567. An amount with a fraction of
        // a fen throws here, before anything is sent.
        JDomUtils.addChild(Body, "TransAmt", AmountUtil.getAmountToBank(paymentInfo.getAmount()));//金额（分）
        JDomUtils.addChild(Body, "REM", paymentInfo.getExplanation());//摘要
        JDomUtils.addChild(Request, Body);
        // Encoded with the request charset, the same one getSendMsg counts its length prefix in,
        // so the prefix and the bytes agree.
        String xml = JDomUtils.root2String(Request, RequestContextUtils.getCharset());
        return MessageUtil.getSendMsg(xml);
    }

    /**
     * RetStatus S means only that the bank took the transfer, so it is SUBMITED; any other answer
     * cannot tell that it failed, so it is UNKNOWN until QryPaymentImpl asks.
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseXml) {
        BankResponse res = ParserRsp.parseRsp(responseXml);
        if ("S".equals(res.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.SUBMITED,
                    ResManager.loadKDString("提交银行成功", "PaymentImpl_0", "ebg-aqap-banks-sxnxs-dc"),
                    res.getResponseCode(), res.getResponseMessage());
        } else {
            // Even a plain refusal stays UNKNOWN. The bank's RetCode and RetMsg are still kept as
            // the message, e.g. "PAY0031 short of funds".
            EBGBusinessUtils.setPaymentState(bankPayRequest.getPaymentInfos(), PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "PaymentImpl_1", "ebg-aqap-banks-sxnxs-dc"),
                    res.getResponseCode(), res.getResponseMessage());
        }
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    /** Transfers of either kind; salary is not offered by this bank version. */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return !"pay_for_salary".equals(paymentInfo.getSubBizType());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "YQBC01";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("单笔转账", "PaymentImpl_2", "ebg-aqap-banks-sxnxs-dc");
    }
}
