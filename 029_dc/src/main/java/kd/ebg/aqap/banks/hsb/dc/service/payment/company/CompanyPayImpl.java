/*
 * Submits a single external payment with transaction 300001. The first payment of the batch fills
 * the common head and a body with payer, payee, the payee bank's number and name, the amount and
 * the routing flags. HsbDcPayImpl.parse reads the reply, and CompanyQueryPayImpl later queries the
 * result by certificate number.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.banks.hsb.dc.service.payment.HsbDcPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔对外支付（300001 交易）；凭证号 cert_no 为明细流水号，结果由 200205 交易按它查询。
 */
public class CompanyPayImpl extends HsbDcPayImpl {

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return CompanyQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        // The detail sequence number serves as both request number and certificate number, so a
        // later query can find this payment by it.
        Element root = HSB_DC_Packer.buildHead(getBizCode(), paymentInfo.getBankDetailSeqId());
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName());
        JDomUtils.addChild(body, "cert_no", paymentInfo.getBankDetailSeqId());
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName());
        // The payee bank number is taken from the payment's CNAPS code.
        JDomUtils.addChild(body, "rcv_bank_no", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(body, "rcv_bank_name", paymentInfo.getIncomeBankName());
        // toPlainString keeps exponent notation out of the amount: 12.30 stays 12.30 and 1E+2
        // becomes 100.
        JDomUtils.addChild(body, "amt", paymentInfo.getAmount().toPlainString());
        // 同行、同城为 0 表示是，加急为 1 表示是
        JDomUtils.addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1");
        JDomUtils.addChild(body, "area_flag", paymentInfo.is2SameCity() ? "0" : "1");
        // Urgency runs the opposite way to the two flags above: true sends 1. An urgent same-bank,
        // same-city payment therefore sends 0, 0 and 1.
        JDomUtils.addChild(body, "urgency_flag", paymentInfo.is2Urgent() ? "1" : "0");
        JDomUtils.addChild(body, "purpose", paymentInfo.getExplanation());
        JDomUtils.addChild(body, "postscript", "");
        return HSB_DC_Packer.buildCommonMsg(root);
    }

    @Override
    public String getBizCode() {
        return "300001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对外支付 (300001交易)", "CompanyPayImpl_0", "ebg-aqap-banks-hsb-dc");
    }
}
