/*
 * Routes each payment before it is sent. appendData records a route trace built from
 * getBusiImplInfo, which maps the pay and pay_for_salary sub types to PayImpl and rejects any
 * other type with a service exception. match always returns true, so every payment goes through
 * this step, and doBiz does no work and returns null.
 */
package kd.ebg.aqap.banks.cqb.dc.services.payment;

import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 *
 * @Description                                 重庆银行 支付预处理
 */
public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {
    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // Because getBusiImplInfo runs first, an unsupported sub type throws here and no route
        // trace is recorded.
        setPayRouteTrace(paymentInfo, getBusiImplInfo(paymentInfo));
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        if (isPay(paymentInfo) || isPay_for_salary(paymentInfo)) {
            // The implementation class name is set on the payment itself, not on the returned
            // busiImplInfo.
            setImplClassName(paymentInfo, PayImpl.class.getName());
        } else {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getSubBizTypeCheckMsg(paymentInfo.getSubBizType()));
        }
        // The returned info only ever carries an empty package key.
        busiImplInfo.setPackageKey("");
        return busiImplInfo;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "Pretreatment";
    }

    @Override
    public String getBizDesc() {
        return "Pretreatment";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

}
