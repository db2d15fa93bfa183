/*
 * Builds the single external payment request from the first PaymentInfo. A common head gets the
 * payment code and package id, then the body fields are added in a fixed order, and the XML is
 * wrapped by TCommon.createCommonMsg. Reply handling comes from AbstractSjbCmsPayImpl, and
 * CompanyQueryPayImpl follows up on the result.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment.company;

import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sjb.cms.services.payment.AbstractSjbCmsPayImpl;
import kd.ebg.aqap.banks.sjb.cms.utils.TCommon;
import kd.ebg.aqap.banks.sjb.cms.utils.TConstants;
import kd.ebg.aqap.banks.sjb.cms.utils.TPacker;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔对外支付（300001 交易）；包号为请求流水号和凭证号 cert_no，结果由 200205 交易按它查询。
 */
public class CompanyPayImpl extends AbstractSjbCmsPayImpl {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        // Batch size is 1, so the first entry is the whole request.
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        Element ap = TPacker.createCommonHead(TConstants.CODE_Payment, paymentInfo.getPackageId());
        Element body = ap.getChild(TConstants.XML_body);
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo());
        // The payer's and payee's currency are both taken from the one payment currency.
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName());
        JDomUtils.addChild(body, "cert_no", paymentInfo.getPackageId());
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName());
        JDomUtils.addChild(body, "rcv_bank_no", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(body, "rcv_bank_name", paymentInfo.getIncomeBankName());
        // The amount is cut to two places, not rounded: 12.345 and 12.349 both become 12.34.
        // toPlainString keeps the amount out of exponent form.
        JDomUtils.addChild(body, "amt", paymentInfo.getAmount().setScale(2, RoundingMode.DOWN).toPlainString());
        // 同行、同城为 0 表示是，加急为 1 表示是
        JDomUtils.addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1");
        JDomUtils.addChild(body, "area_flag", paymentInfo.is2SameCity() ? "0" : "1");
        JDomUtils.addChild(body, "urgency_flag", paymentInfo.is2Urgent() ? "1" : "0");
        JDomUtils.addChild(body, "purpose", paymentInfo.getExplanation());
        // postscript goes out as an empty element.
        JDomUtils.addChild(body, "postscript", "");
        // The XML is written without a declaration in the context charset, then
        // TCommon.createCommonMsg wraps it for sending.
        return TCommon.createCommonMsg(JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset()));
    }

    @Override
    public String getBizCode() {
        return TConstants.CODE_Payment;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对外支付", "CompanyPayImpl_0", "ebg-aqap-banks-sjb-cms");
    }
}
