/*
 * Sends one transfer to another bank, reusing the same-bank transfer's pack, parse and result
 * query. It adds the payee bank's clearing number, name and priority to the body, and refuses any
 * payment that has no clearing number.
 */
package kd.ebg.aqap.banks.nhb.dc.services.payment.company.outer;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nhb.dc.services.payment.company.inner.InnerBankPaymentImpl;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 跨行转账（B2EOuterTransfer），一次一笔；报文在行内转账之外带收款行行号、行名与加急标志，受理与查询同行内转账。
 */
public class OuterBankPaymentImpl extends InnerBankPaymentImpl {

    @Override
    protected void packTransfer(Element body, PaymentInfo paymentInfo) {
        // 跨行须有收款行联行号，缺则不发送
        if (StringUtils.isEmpty(paymentInfo.getIncomeCnaps())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("跨行转账，联行号不能为空。",
                    "OuterBankPaymentImpl_0", "ebg-aqap-banks-nhb-dc"));
        }
        // The shared fields come first and the outer-only fields follow, so the body keeps the
        // same-bank order with three fields appended.
        super.packTransfer(body, paymentInfo);
        JDomUtils.addChild(body, "UnionDeptId", paymentInfo.getIncomeCnaps());
        JDomUtils.addChild(body, "PayeeBankName", paymentInfo.getIncomeBankName());
        // 1 加急，0 普通
        JDomUtils.addChild(body, "Priority", paymentInfo.is2Urgent() ? "1" : "0");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Matches non-salary payments to another bank, the complement of the same-bank rule.
        return !"pay_for_salary".equals(paymentInfo.getSubBizType()) && !paymentInfo.is2SameBank();
    }

    @Override
    public String getBizCode() {
        return "B2EOuterTransfer";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "OuterBankPaymentImpl_1", "ebg-aqap-banks-nhb-dc");
    }
}
