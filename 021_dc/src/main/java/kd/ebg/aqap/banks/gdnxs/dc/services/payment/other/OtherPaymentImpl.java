package kd.ebg.aqap.banks.gdnxs.dc.services.payment.other;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdnxs.dc.services.payment.same.SamePaymentImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 跨行单笔转账（交易码B2ECrossBankTransfer）：行内转账的报文加收款行名与行号。
 */
public class OtherPaymentImpl extends SamePaymentImpl {

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QryOtherPayImpl.class;
    }

    @Override
    protected void packPayeeBank(Element body, PaymentInfo paymentInfo) {
        JDomUtils.addChild(body, "PayeeBankName", paymentInfo.getIncomeBankName());
        JDomUtils.addChild(body, "PayeeBankNo", paymentInfo.getIncomeCnaps());
    }

    @Override
    public String getBizCode() {
        return "B2ECrossBankTransfer";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行单笔转账（交易码B2ECrossBankTransfer）", "OtherPaymentImpl_0", "ebg-aqap-banks-gdnxs-dc", new Object[0]);
    }
}
