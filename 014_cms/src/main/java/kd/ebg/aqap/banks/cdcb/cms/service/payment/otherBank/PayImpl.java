/*
 * Builds the other-bank transfer by reusing the same-bank request and parse logic. It changes only
 * the transaction code and the description, and it appends two payee-bank fields to the request
 * body.
 */
package kd.ebg.aqap.banks.cdcb.cms.service.payment.otherBank;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 跨行转账：行内转账的报文加收款行行号与行名。
 * 交易码按交易查证 03020104A0239 的编号推定，需与银行接口文档核对。
 */
public class PayImpl extends kd.ebg.aqap.banks.cdcb.cms.service.payment.sameBank.PayImpl {

    @Override
    protected void packBody(Element reqBody, PaymentInfo paymentInfo) {
        // The parent's fields are written first, so the payee bank number and name come after
        // purpose, which is the order the test expects.
        super.packBody(reqBody, paymentInfo);
        JDomUtils.addChild(reqBody, "recvBankNo", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(reqBody, "recvBankName", paymentInfo.getIncomeBankName());
    }

    @Override
    public String getBizCode() {
        return "03020104A0238";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "PayImpl_1", "ebg-aqap-banks-cdcb-cms", new Object[0]);
    }
}
