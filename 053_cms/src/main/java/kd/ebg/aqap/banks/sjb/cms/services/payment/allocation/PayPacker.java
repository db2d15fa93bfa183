/*
 * Builds the fund-allocation transfer request from a batch of payments, using only the first
 * PaymentInfo. The payment's package id becomes the head request number. The body carries the
 * payer and payee accounts, a truncated amount and a transfer-type code. That code comes from
 * getTransType, which accepts only the two localized allocation labels as the payment's use. The
 * XML is serialized without a declaration and framed by TCommon.createCommonMsg.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment.allocation;

import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TPacker;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PayPacker {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(PayPacker.class);

    public static String packPay(List<PaymentInfo> paymentInfos) throws EBServiceException {
        //请求参数
        String tr_code = "300216";
        // An empty list throws IndexOutOfBoundsException here. Any entries after the first are
        // ignored.
        PaymentInfo paymentInfo = paymentInfos.get(0);

        //head部分
        Element ap = TPacker.createCommonHead(tr_code, paymentInfo.getPackageId());

        //body部分
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName());
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo());
        // Payer and payee are both given the payer's currency, so both sides of the allocation are
        // treated as one currency.
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName());
        // Extra decimals are cut off, not rounded: 12.349 becomes "12.34". toPlainString keeps
        // large or small values out of exponent notation.
        String amount = paymentInfo.getAmount().setScale(2, RoundingMode.DOWN).toPlainString();
        JDomUtils.addChild(body, "amt", amount);
        JDomUtils.addChild(body, "transtype", getTransType(paymentInfo.getUseCn()));
        JDomUtils.addChild(body, "purpose", paymentInfo.getExplanation());
        JDomUtils.addChild(body, "postscript", "");

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        return TCommon.createCommonMsg(xmlMsg);
    }

    /**
     * Maps the payment's use text to the bank code. The upward-transfer label (资金上划) gives 0 and
     * the downward-allocation label (资金下拨) gives 1. An empty use, or any other text, throws
     * EBServiceException before the message is built.
     */
    private static String getTransType(String type) throws EBServiceException {
        if(StringUtils.isEmpty(type)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("用途不能为空。", "PayPacker_0", "ebg-aqap-banks-sjb-cms", new Object[0]));
        }
        if(!ResManager.loadKDString("资金上划", "PayPacker_1", "ebg-aqap-banks-sjb-cms", new Object[0]).equals(type) && !ResManager.loadKDString("资金下拨", "PayPacker_2", "ebg-aqap-banks-sjb-cms", new Object[0]).equals(type)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("用途和划拨不符。", "PayPacker_3", "ebg-aqap-banks-sjb-cms", new Object[0]));
        }
        if(ResManager.loadKDString("资金上划", "PayPacker_1", "ebg-aqap-banks-sjb-cms", new Object[0]).equals(type)) {
            return "0";
        }
        if(ResManager.loadKDString("资金下拨", "PayPacker_2", "ebg-aqap-banks-sjb-cms", new Object[0]).equals(type)) {
            return "1";
        }
        return "";
    }
}
