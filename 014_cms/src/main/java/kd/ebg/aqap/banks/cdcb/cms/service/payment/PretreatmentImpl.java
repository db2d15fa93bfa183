/*
 * Chooses which payment class handles a payment for this bank and records the route. The request
 * must be a plain payment or a capital-allocation payment; any other sub-business type is rejected
 * with a service exception naming it. Same-bank payments go to the sameBank PayImpl and all others
 * to the otherBank PayImpl.
 */
package kd.ebg.aqap.banks.cdcb.cms.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdcb.cms.service.payment.sameBank.PayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {
    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        if (!(isPay(paymentInfo) || isPay_for_capital_allocation(paymentInfo))) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型:%1$s, 请检查该业务类型是否正确。", "PretreatmentImpl_0", "ebg-aqap-banks-cdcb-cms", new Object[0]), paymentInfo.getSubBizType()));
        }
        // The chosen class name is written onto the payment itself; the returned BusiImplInfo is a
        // new object with nothing set on it here.
        if (isSameBank(paymentInfo)) {
            setImplClassName(paymentInfo, PayImpl.class.getName());
        } else if (!isSameBank(paymentInfo)) {
            setImplClassName(paymentInfo, kd.ebg.aqap.banks.cdcb.cms.service.payment.otherBank.PayImpl.class.getName());
        }
        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // Called for its effects, the type check and the class choice, before the route trace is
        // set.
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankRequest) {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Returns true for every payment, so no payment is filtered out at this step.
        return true;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

}
