/*
 * Chooses the submit service for each payment by its sub business type and records it as the
 * payment's implementation class name. appendData calls getBusiImplInfo, which sets that name as a
 * side effect, and then passes the result to setPayRouteTrace. Capital allocation is checked
 * first, then salary, then plain pay.
 */
package kd.ebg.aqap.banks.sjb.cms.services.payment;

import kd.ebg.aqap.banks.sjb.cms.services.payment.allocation.AllocationPayImpl;
import kd.ebg.aqap.banks.sjb.cms.services.payment.company.CompanyPayImpl;
import kd.ebg.aqap.banks.sjb.cms.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 付款路由：资金划拨走 300216，代发工资走 300002，其他付款走 300001 对外支付；其他业务类型不支持。
 */
public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        setPayRouteTrace(paymentInfo, getBusiImplInfo(paymentInfo));
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // The package key is empty in every case, and nothing else is put into the returned info.
        busiImplInfo.setPackageKey("");
        if (isPay_for_capital_allocation(paymentInfo)) {
            setImplClassName(paymentInfo, AllocationPayImpl.class.getName());
        } else if (isPay_for_salary(paymentInfo)) {
            setImplClassName(paymentInfo, SalaryPayImpl.class.getName());
        } else if (isPay(paymentInfo)) {
            setImplClassName(paymentInfo, CompanyPayImpl.class.getName());
        } else {
            // Any other sub type throws a service exception built from that type, so appendData
            // records no route for the payment.
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getSubBizTypeCheckMsg(paymentInfo.getSubBizType()));
        }
        return busiImplInfo;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // match is false and doBiz returns null; this class does its work in appendData.
        return false;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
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
}
