package kd.ebg.aqap.banks.xmb.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xmb.dc.service.payment.company.inner.PaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        // Returned without being filled in; the routing result travels on paymentInfo through
        // setImplClassName.
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        String subBizType = paymentInfo.getSubBizType();
        // The first matching check wins, so a payment that also qualifies as ordinary pay is still
        // routed as salary or allocation.
        if (isPay_for_salary(paymentInfo)) {
            setSubBizType4Salary(paymentInfo);
        } else if (isPay_for_capital_allocation(paymentInfo)) {
            setSubBizType4CapitalAllocation(paymentInfo);
        } else if (isPay(paymentInfo)) {
            if (isTransferUseCN(paymentInfo)) {
                setSubBizType4CapitalAllocation(paymentInfo);
            } else if (!isTransferUseCN(paymentInfo)) {
                if (isSameBank(paymentInfo)) {
                    this.setImplClassName(paymentInfo, PaymentImpl.class.getName());
                } else if(!isSameBank(paymentInfo)){
                    this.setImplClassName(paymentInfo, kd.ebg.aqap.banks.xmb.dc.service.payment.company.outer.PaymentImpl.class.getName());
                }
            }
        } else {
            // The message shows the sub-business type read before any routing, so the caller sees
            // the unsupported value.
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确.",
                            "PretreatmentImpl_3", "ebg-aqap-banks-xmb-dc", new Object[0]),
                    subBizType));
        }
        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // The return value is dropped; only the class name and flags set on paymentInfo matter
        // before the trace is written.
        this.getBusiImplInfo(paymentInfo);
        this.setPayRouteTrace(paymentInfo);
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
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

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    private void setSubBizType4Salary(PaymentInfo paymentInfo) {
        // Salary payments are flagged as individual before the salary class is chosen.
        paymentInfo.setIndividual(true);
        setImplClassName(paymentInfo, kd.ebg.aqap.banks.xmb.dc.service.payment.individual.salary.PaymentImpl.class.getName());
    }

    private void setSubBizType4CapitalAllocation(PaymentInfo paymentInfo) throws EBServiceException {
        // Allocation routes are always company-side, so the individual flag is cleared whichever
        // class is chosen below.
        paymentInfo.setIndividual(false);
        // 上划走对公付款（同行/跨行），否则走集团下拨
        if (isTransferUpUseCN(paymentInfo)) {
            // For an upward transfer, a same-bank payment uses the inner company class and a
            // cross-bank one the outer class.
            if (isSameBank(paymentInfo)) {
                this.setImplClassName(paymentInfo, PaymentImpl.class.getName());
            } else {
                this.setImplClassName(paymentInfo, kd.ebg.aqap.banks.xmb.dc.service.payment.company.outer.PaymentImpl.class.getName());
            }
        } else {
            setImplClassName(paymentInfo, kd.ebg.aqap.banks.xmb.dc.service.payment.allocation.transdown.PaymentImpl.class.getName());
        }

    }
}
