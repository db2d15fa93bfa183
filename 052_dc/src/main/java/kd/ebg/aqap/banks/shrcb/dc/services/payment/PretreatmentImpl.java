/*
 * Chooses which payment implementation handles a payment and records that choice on the
 * PaymentInfo. appendData runs getBusiImplInfo first and setPayRouteTrace second, so the trace is
 * taken after routing. Salary goes to SalaryPayImpl. Capital allocation, and payments for which
 * isTransferUseCN holds, go to InnerPayImpl or OutterPayImpl according to the same-bank check. Any
 * other payment type is rejected with an exception naming the sub business type, and the remaining
 * IPretreat methods return null or false.
 */
package kd.ebg.aqap.banks.shrcb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.shrcb.dc.services.payment.company.inner.InnerPayImpl;
import kd.ebg.aqap.banks.shrcb.dc.services.payment.company.outter.OutterPayImpl;
import kd.ebg.aqap.banks.shrcb.dc.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // The returned BusiImplInfo is not used; routing takes effect only through the values set
        // on paymentInfo.
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        // This object is returned empty, because the selection is written to paymentInfo by
        // setImplClassName rather than stored here.
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // The sub business type is read up front only so that the error message below can name the
        // unsupported type.
        String subBizType = paymentInfo.getSubBizType();
        if (isPay_for_salary(paymentInfo)) {
            setSubBizType4Salary(paymentInfo);
        } else if (isPay_for_capital_allocation(paymentInfo)) {
            setSubBizType4CapitalAllocation(paymentInfo);
        } else if (isPay(paymentInfo)) {
            // This check comes before the payee type, so such a payment is routed as company
            // capital allocation even when the payee is an individual.
            if (isTransferUseCN(paymentInfo)) {
                setSubBizType4CapitalAllocation(paymentInfo);
            } else if (isIndividual(paymentInfo)) {
                if (isSameBank(paymentInfo)) {
                    setImplClassName(paymentInfo, SalaryPayImpl.class.getName());
                } else if (!isSameBank(paymentInfo)) {
                    setImplClassName(paymentInfo, OutterPayImpl.class.getName());
                }
            } else if (!isIndividual(paymentInfo)) {
                if (isSameBank(paymentInfo)) {
                    setImplClassName(paymentInfo, InnerPayImpl.class.getName());
                } else if (!isSameBank(paymentInfo)) {
                    setImplClassName(paymentInfo, OutterPayImpl.class.getName());
                }
            }
        } else {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%1$s, 请检查该业务类型是否正确。",
                            "PretreatmentImpl_3", "ebg-aqap-banks-shrcb-dc", new Object[0]), subBizType));
        }
        return busiImplInfo;
    }

    private void setSubBizType4Salary(PaymentInfo paymentInfo) {
        // The payee is marked as an individual, stored as the string "true", and routed to
        // SalaryPayImpl whether or not it is at the same bank.
        paymentInfo.setToIndividual(Boolean.toString(true));
        setImplClassName(paymentInfo, SalaryPayImpl.class.getName());
    }

    private void setSubBizType4CapitalAllocation(PaymentInfo paymentInfo) {
        // Capital allocation is always treated as company-to-company, so toIndividual is set to
        // the string "false" before the same-bank check.
        paymentInfo.setToIndividual(Boolean.toString(false));

        if (isSameBank(paymentInfo)) {
            setImplClassName(paymentInfo, InnerPayImpl.class.getName());
        } else if (!isSameBank(paymentInfo)) {
            setImplClassName(paymentInfo, OutterPayImpl.class.getName());
        }
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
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

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

}
