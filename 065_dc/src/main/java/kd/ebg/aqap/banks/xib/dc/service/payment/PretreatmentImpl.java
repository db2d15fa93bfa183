/*
 * Chooses which bank implementation handles a payment and records that choice on the payment
 * itself. appendData first runs getBusiImplInfo, which sets the class name on paymentInfo, then
 * calls setPayRouteTrace with the same object. Ordinary payments go to a same-bank or cross-bank
 * class, allocation payments to the allocation PaymentImpl, and salary payments to the salary
 * PaymentImpl. Any other sub-business type stops with a service exception.
 */
package kd.ebg.aqap.banks.xib.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.payment.allocation.PaymentImpl;
import kd.ebg.aqap.banks.xib.dc.service.payment.pay.OtherPaymentImpl;
import kd.ebg.aqap.banks.xib.dc.service.payment.pay.SamePaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public String getDeveloper() {
        return "HSQ";
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("厦门国际银行付款路由", "PretreatmentImpl_0", "ebg-aqap-banks-xib-dc", new Object[0]);
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // Routing runs first so the implementation class name is already set on paymentInfo when
        // setPayRouteTrace receives it.
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    /*
     * 业务分发
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        String subBizType = paymentInfo.getSubBizType();
        // The checks run in order, so a payment that isPay accepts is routed as an ordinary
        // transfer even if a later predicate would also match.
        if (isPay(paymentInfo)) {
            if (isSameBank(paymentInfo)) {
                //行内付款
                setImplClassName(paymentInfo, SamePaymentImpl.class.getName());
            } else if (!isSameBank(paymentInfo)) {
                //跨行付款
                setImplClassName(paymentInfo, OtherPaymentImpl.class.getName());
            }
        } else if (isPay_for_capital_allocation(paymentInfo)) {
            // 资金归集/下拨
            setImplClassName(paymentInfo, PaymentImpl.class.getName());
        } else if (isPay_for_salary(paymentInfo)) {
            // 员工薪酬付款
            setImplClassName(paymentInfo, kd.ebg.aqap.banks.xib.dc.service.payment.salary.PaymentImpl.class.getName());
        } else {
            // The message names the rejected subBizType, which was read before any check so it is
            // available here.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确.",
                    "PretreatmentImpl_3", "ebg-aqap-banks-xib-dc", new Object[0]),
                    subBizType));
        }
        // The returned object is created empty; the routing result is carried on paymentInfo
        // through setImplClassName.
        return busiImplInfo;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepts every payment, so this routing step is applied regardless of business type.
        return true;
    }
}
