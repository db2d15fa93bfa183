/*
 * Chooses which payment implementation handles a payment before it is sent, and records that route
 * through the inherited setPayRouteTrace. Capital allocations and payments passing isTransferUseCN
 * go to the allocation implementation, while salary payments and payments passing isSalaryUseCN go
 * to the salary one. Other non-individual payments go to the company one, and individual or
 * unrecognised types fail with a sub-business-type message.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment;

import kd.ebg.aqap.banks.hsb.dc.service.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary.SalaryPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {
    public void appendData(PaymentInfo paymentInfo) {
        // The route comes from getBusiImplInfo, which may throw before any trace is set.
        setPayRouteTrace(paymentInfo, getBusiImplInfo(paymentInfo));
    }

    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // The checks run in this order, so a payment matching several takes the first branch. The
        // implementation class name is set on paymentInfo itself, not on busiImplInfo.
        if (isPay_for_capital_allocation(paymentInfo)) {
            setImplClassName(paymentInfo, AllocationPayImpl.class.getName());
        } else if (isPay(paymentInfo)) {

            if (isTransferUseCN(paymentInfo)) {
                setImplClassName(paymentInfo, AllocationPayImpl.class.getName());
            } else if (isSalaryUseCN(paymentInfo)) {
                setImplClassName(paymentInfo, SalaryPayImpl.class.getName());
            } else if (isIndividual(paymentInfo)) {
                // Individual payments that pass neither CN check are rejected rather than falling
                // through to the company implementation.
                throw EBExceiptionUtil.serviceException(ShowTipUtil.getSubBizTypeCheckMsg(paymentInfo.getSubBizType()));
            } else {
                setImplClassName(paymentInfo, CompanyPayImpl.class.getName());
            }

        } else if (isPay_for_salary(paymentInfo)) {
            setImplClassName(paymentInfo, SalaryPayImpl.class.getName());
        } else {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getSubBizTypeCheckMsg(paymentInfo.getSubBizType()));
        }
        // Only the package key is set on the returned object, and it is an empty string.
        busiImplInfo.setPackageKey("");
        return busiImplInfo;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always returns false.
        return false;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    public String getDeveloper() {
        return null;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }
}
