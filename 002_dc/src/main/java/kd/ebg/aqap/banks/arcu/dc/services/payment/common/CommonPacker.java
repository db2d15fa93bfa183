/*
 * Builds the shared XML of a single transfer: the common header for the business code, serial and
 * request time, then a Body with both accounts and names, currency, amount and remark, returned as
 * the root element.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment.common;

import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Packer;
import kd.ebg.aqap.banks.arcu.dc.services.utils.Constant;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 单笔支付报文通用部分：报文头（流水号、提交时的请求时间）与付款方、收款方、金额
 */
public class CommonPacker {

    public static Element getCommonBody(String bizCode, String sequence, PaymentInfo paymentInfo) {
        // 查询时以同一流水号与请求时间回查（OrgSerialNo、OrgReqTime）
        Element root = ARCU_DC_Packer.getCommonHeader(bizCode, sequence, paymentInfo.getRequestTime());
        Element body = JDomUtils.addChild(root, "Body");
        // 归集（上划）由对方账户付入本账户
        boolean up = Constant.GROUP_SIGN_UP_CODE.equals(bizCode);
        // For the collection-up code, our account (accNo) fills the payee fields and the income
        // account fills the payer fields, so funds move into our account.
        JDomUtils.addChild(body, up ? "PayeeAcNo" : "PayerAcNo", paymentInfo.getAccNo());
        JDomUtils.addChild(body, up ? "PayeeAcName" : "PayerAcName", paymentInfo.getAccName());
        JDomUtils.addChild(body, up ? "PayerAcNo" : "PayeeAcNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, up ? "PayerAcName" : "PayeeAcName", paymentInfo.getIncomeAccName());
        // The payee bank name is written only for outgoing transfers.
        if (!up) {
            JDomUtils.addChild(body, "PayeeBankName", paymentInfo.getIncomeBankName());
        }
        JDomUtils.addChild(body, "Currency", paymentInfo.getCurrency());
        JDomUtils.addChild(body, "Amount", paymentInfo.getAmount().toString());
        JDomUtils.addChild(body, "Remark", paymentInfo.getExplanation());
        return root;
    }
}
