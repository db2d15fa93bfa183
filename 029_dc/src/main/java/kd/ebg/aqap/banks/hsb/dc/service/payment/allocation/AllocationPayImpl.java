/*
 * Submits a transfer between accounts with transaction 300216. The first payment of the batch
 * fills the common head and a body of payer and payee fields. HsbDcPayImpl.parse reads the reply,
 * and AllocationQueryPayImpl queries the result.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.allocation;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.banks.hsb.dc.service.payment.HsbDcPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 资金划拨（300216 交易），同一客户的账户间转账；凭证号 cert_no 为明细流水号，结果由 200205 交易查询。
 */
public class AllocationPayImpl extends HsbDcPayImpl {

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AllocationQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        // The detail sequence number serves as both the head's request number and the certificate
        // number, which is the key the result query uses later.
        Element root = HSB_DC_Packer.buildHead(getBizCode(), paymentInfo.getBankDetailSeqId());
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "cert_no", paymentInfo.getBankDetailSeqId());
        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo());
        // Payer and payee currency are both set from the payment's single currency field.
        JDomUtils.addChild(body, "pay_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName());
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "rcv_cur_code", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName());
        // toPlainString avoids exponent notation, so 1E+3 is sent as 1000.
        JDomUtils.addChild(body, "amt", paymentInfo.getAmount().toPlainString());
        JDomUtils.addChild(body, "purpose", paymentInfo.getExplanation());
        // The postscript element is always present but sent empty.
        JDomUtils.addChild(body, "postscript", "");
        return HSB_DC_Packer.buildCommonMsg(root);
    }

    @Override
    public String getBizCode() {
        return "300216";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("资金划拨 (300216交易)", "AllocationPayImpl_0", "ebg-aqap-banks-hsb-dc");
    }
}
