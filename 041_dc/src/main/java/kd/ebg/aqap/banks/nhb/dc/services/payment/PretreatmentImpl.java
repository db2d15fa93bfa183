/*
 * Routes each payment to the class that will send it. Salary payments go to the salary service.
 * Ordinary payments and capital allocations go to the inner or the outer transfer, depending on
 * whether the payee is at the same bank. Any other sub-type stops with an error naming it. The
 * choice is written onto the payment itself and then recorded as its route trace.
 */
package kd.ebg.aqap.banks.nhb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nhb.dc.services.payment.company.inner.InnerBankPaymentImpl;
import kd.ebg.aqap.banks.nhb.dc.services.payment.company.outer.OuterBankPaymentImpl;
import kd.ebg.aqap.banks.nhb.dc.services.payment.salary.SalaryPaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 付款预处理：付款与资金调拨按收款行走行内或跨行转账，代发工资走代发，其余业务类型报错。
 */
public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // The route is decided before the trace is written, so an unsupported type throws here and
        // no trace is set.
        setPayRouteTrace(paymentInfo, getBusiImplInfo(paymentInfo));
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // Salary is tested first, so a salary payment never reaches the same-bank check.
        if (isPay_for_salary(paymentInfo)) {
            setImplClassName(paymentInfo, SalaryPaymentImpl.class.getName());
        } else if (isPay(paymentInfo) || isPay_for_capital_allocation(paymentInfo)) {
            setImplClassName(paymentInfo, isSameBank(paymentInfo) ? InnerBankPaymentImpl.class.getName()
                    : OuterBankPaymentImpl.class.getName());
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                    "未实现该种业务类型%s, 请检查该业务类型是否正确。", "PretreatmentImpl_0", "ebg-aqap-banks-nhb-dc"),
                    paymentInfo.getSubBizType()));
        }
        // The returned info is left empty; the chosen class is held only on the payment, through
        // setImplClassName.
        return busiImplInfo;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款预处理", "PretreatmentImpl_1", "ebg-aqap-banks-nhb-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Matches every payment.
        return true;
    }
}
