/*
 * Asks the bank how one earlier transfer ended and turns the answer into a payment state. pack
 * sends a fresh serial from Sequence.gen14Sequence in the Head. The Body carries the payer account
 * and the transfer's own detail serial. parse first reads the reply Head through ParserRsp. It
 * looks at the Body's TransStatus only when RetStatus is "S", so a Head failure always leaves the
 * payment UNKNOWN, whatever the Body says.
 */
package kd.ebg.aqap.banks.sxnxs.dc.services.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sxnxs.dc.services.utils.MessageUtil;
import kd.ebg.aqap.banks.sxnxs.dc.services.utils.ParserRsp;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Result of one transfer sent by PaymentImpl, asked as message YQBC02 under code S31510 by the
 * transfer's serial number (OrgSeqNo).
 */
public class QryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

    /**
     * One payment per query, which matches pack: it reads only the first PaymentInfo of the
     * request.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        // The Head serial belongs to this query alone. The transfer being asked about is named by
        // OrgSeqNo in the Body instead.
        Element Request = MessageUtil.getHead("S31510", "YQBC02", Sequence.gen14Sequence());
        Element Body = new Element("Body");
        JDomUtils.addChild(Body, "AcctNo", paymentInfo.getAccNo());//付款账号
        // This must be the value PaymentImpl sent as its Head SeqNo, the detail serial, or the
        // bank is asked about a different transfer.
        JDomUtils.addChild(Body, "OrgSeqNo", paymentInfo.getBankDetailSeqId());//原转账流水号
        JDomUtils.addChild(Request, Body);
        String xml = JDomUtils.root2String(Request, RequestContextUtils.getCharset());
        // The frame is the 8-digit byte length of the XML, counted in the request charset,
        // followed by the XML.
        return MessageUtil.getSendMsg(xml);
    }

    /**
     * A query the bank did not answer with RetStatus S leaves the payment UNKNOWN; otherwise the
     * Body's TransStatus decides: S success, F failure, P still in process, anything else unknown.
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseXml) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        BankResponse res = ParserRsp.parseRsp(responseXml);
        // The check is on the Head's status letter only, so an "F" Head with a Body saying "S"
        // still gives UNKNOWN.
        if (!"S".equals(res.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "QryPaymentImpl_0", "ebg-aqap-banks-sxnxs-dc"),
                    res.getResponseCode(), res.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        // The reply is parsed a second time because ParserRsp returns only Head fields. If there
        // is no Body, transStatus stays null and the last branch applies.
        Element body = JDomUtils.string2Root(responseXml, RequestContextUtils.getCharset()).getChild("Body");
        String transStatus = body == null ? null : body.getChildTextTrim("TransStatus");
        // ErrCode and ErrMsg are joined with a space, e.g. "E" and "m" give "E m". Both are null
        // when there is no Body.
        String transMsg = body == null ? null : StringUtils.catWithSpace(body.getChildTextTrim("ErrCode"), body.getChildTextTrim("ErrMsg"));
        // Here the bank status recorded is the TransStatus letter, not the Head's RetStatus.
        if ("S".equals(transStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QryPaymentImpl_1", "ebg-aqap-banks-sxnxs-dc"), transStatus, transMsg);
        } else if ("F".equals(transStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QryPaymentImpl_2", "ebg-aqap-banks-sxnxs-dc"), transStatus, transMsg);
        } else if ("P".equals(transStatus)) {
            // "P" is not final, so the payment stays SUBMITED rather than being settled either
            // way.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QryPaymentImpl_3", "ebg-aqap-banks-sxnxs-dc"), transStatus, transMsg);
        } else {
            // Covers any other letter and a missing TransStatus. It uses the same message key as
            // the Head-failure case.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "QryPaymentImpl_0", "ebg-aqap-banks-sxnxs-dc"), transStatus, transMsg);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Same code as the TransCode that pack writes into the Head.
        return "YQBC02";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账结果查询", "QryPaymentImpl_4", "ebg-aqap-banks-sxnxs-dc");
    }
}
