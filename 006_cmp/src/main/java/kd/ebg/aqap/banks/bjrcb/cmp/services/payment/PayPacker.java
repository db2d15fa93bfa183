/*
 * Builds the request message for one payment. An "ap" root element gets a common head from Packer
 * with trade code 300001, plus a body of payer, payee, amount and flag fields. The result is
 * serialised in GB18030 and then passed through Packer.packSendMsg before it is returned.
 */
package kd.ebg.aqap.banks.bjrcb.cmp.services.payment;

import kd.ebg.aqap.banks.bjrcb.cmp.services.Packer;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class PayPacker {

    public static final String trade_code = "300001";

    /**
     * Only paymentInfos[0] is packed, and any further entries are ignored. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String packPay(PaymentInfo[] paymentInfos) throws EBServiceException {

        PaymentInfo paymentInfo = paymentInfos[0];
        Element ap_root = new Element("ap");

        JDomUtils.addChild(ap_root, Packer.getCommonHead(trade_code, "0", paymentInfo));
        JDomUtils.addChild(ap_root, getPaymentInfoBody(paymentInfo));

        // The XML is turned into text first, because packSendMsg takes the serialised string, not
        // the element.
        String rqstStr = JDomUtils.element2StringPlain(ap_root, "GB18030");
        rqstStr = Packer.packSendMsg(rqstStr, "0");

        return rqstStr;

    }

    /**
     * 包装支付报文体
     */
    private Element getPaymentInfoBody(PaymentInfo paymentInfo) throws EBServiceException {

        Element body = new Element("body");

        JDomUtils.addChild(body, "pay_acno", paymentInfo.getAccNo()); // 付款人账号
        // One currency value is used for both the payer and the payee currency fields.
        String currencyBank = paymentInfo.getCurrency();
        JDomUtils.addChild(body, "pay_cur_code", currencyBank); // 付款币种
        JDomUtils.addChild(body, "pay_acname", paymentInfo.getAccName()); // 付款人名称
        JDomUtils.addChild(body, "as_flag", "0"); // 小额结算标志
        JDomUtils.addChild(body, "as_acno"); // 小额结算账号
        JDomUtils.addChild(body, "as_acname"); // 小额结算账号名称
        JDomUtils.addChild(body, "pay_accaddr", paymentInfo.getBankAddress()); // 付款人地址
        JDomUtils.addChild(body, "cert_type"); // 证件类型
        // cert_no carries the batch sequence ID. QueryPayPacker sends the same value as cert_no
        // when it asks for this payment's status.
        JDomUtils.addChild(body, "cert_no", paymentInfo.getBankBatchSeqID()); // 凭证号（批次流水号）
        JDomUtils.addChild(body, "rcv_acno", paymentInfo.getIncomeAccNo()); // 收款人账号
        JDomUtils.addChild(body, "rcv_cur_code", currencyBank); // 收款币种
        JDomUtils.addChild(body, "rcv_acname", paymentInfo.getIncomeAccName()); // 收款人名称
        JDomUtils.addChild(body, "rcv_accaddr", paymentInfo.getIncomeCity()); // 收款人地址
        JDomUtils.addChild(body, "rcv_bank_no", paymentInfo.getIncomeCnaps()); // 收款人开户行联行号
        JDomUtils.addChild(body, "rcv_bank_name", paymentInfo.getIncomeBankName()); // 收款人开户行名称
        // The amount is sent as BigDecimal.toString() text, with no rounding or scale change here.
        JDomUtils.addChild(body, "amt", paymentInfo.getAmount().toString()); // 支付金额

        // prv_flag is "1" for an individual payee. bank_flag and area_flag are the other way
        // round: "0" means same bank or same city, and "1" means the opposite.
        JDomUtils.addChild(body, "prv_flag", paymentInfo.is2Individual() ? "1" : "0"); // 对公对私标志
        JDomUtils.addChild(body, "bank_flag", paymentInfo.is2SameBank() ? "0" : "1"); // 行内行外标志
        JDomUtils.addChild(body, "urgency_flag", "0");  // 普通
        JDomUtils.addChild(body, "area_flag", paymentInfo.is2SameCity() ? "0" : "1"); // 同城异地标志
        JDomUtils.addChild(body, "bank_kind"); // 行家代码
        JDomUtils.addChild(body, "purpose", paymentInfo.getUseCn()); // 汇款用途
        JDomUtils.addChild(body, "postscript"); // 附言
        // booking_flag "0" means immediate payment, so the booking date and time are left without
        // values.
        JDomUtils.addChild(body, "booking_flag", "0"); // 否，直接支付
        JDomUtils.addChild(body, "booking_date");
        JDomUtils.addChild(body, "booking_time");

        JDomUtils.addChild(body, "saverecvinfo_flag", ""); // 是否保存收款人信息
        JDomUtils.addChild(body, "mobiles", paymentInfo.getMobiles());

        return body;
    }
}
