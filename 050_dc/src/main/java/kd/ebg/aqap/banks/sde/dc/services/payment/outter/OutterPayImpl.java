/*
 * Cross-bank transfer built on InnerPayImpl, which supplies the packing, the reply handling and
 * the connection setup. It claims payments whose payee is at another bank and names that bank by
 * name and CNAPS number in the message. It overrides getBizCode, which changes both the Head
 * TrsCode and the URI, and it routes results to its own query class.
 */
package kd.ebg.aqap.banks.sde.dc.services.payment.outter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sde.dc.services.payment.inner.InnerPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 跨行转账(B2ECrossBankTransfer): the same message as a transfer inside the bank, naming the payee's
 * bank by its name and clearing (CNAPS) number.
 */
public class OutterPayImpl extends InnerPayImpl {

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // OutterQueryPayImpl differs from the inner query only in its description.
        return OutterQueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Exactly the payments InnerPayImpl.match rejects.
        return !paymentInfo.is2SameBank();
    }

    @Override
    protected void addPayeeBank(Element map, PaymentInfo info) {
        // Called from InnerPayImpl.pack right after PayeeAcName, so the order of these two
        // elements in the message is fixed by this method.
        JDomUtils.addChild(map, "PayeeBankName", info.getIncomeBankName());
        JDomUtils.addChild(map, "UnionDeptId", info.getIncomeCnaps());
    }

    @Override
    public String getBizCode() {
        return "B2ECrossBankTransfer";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "OutterPayImpl_0", "ebg-aqap-banks-sde-dc");
    }
}
