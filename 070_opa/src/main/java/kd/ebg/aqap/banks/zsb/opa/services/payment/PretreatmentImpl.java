/*
 * Routes payments for this bank to PayImpl during pretreatment. getBusiImplInfo accepts plain,
 * capital-allocation and salary payments and rejects any other sub-type with a service exception.
 * appendData runs that routing and then records the route trace.
 */
package kd.ebg.aqap.banks.zsb.opa.services.payment;

import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // No package key is set; the empty string is stored as given.
        busiImplInfo.setPackageKey("");
        if (isPay(paymentInfo) || isPay_for_capital_allocation(paymentInfo) || isPay_for_salary(paymentInfo)) {
            setImplClassName(paymentInfo, PayImpl.class.getName());
        } else {
            // The message is built from the payment's sub-business type, so the caller sees which
            // type was rejected.
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getSubBizTypeCheckMsg(paymentInfo.getSubBizType()));
        }
        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        getBusiImplInfo(paymentInfo);
        // Runs only after routing succeeds, since an unsupported sub-type throws before this line.
        setPayRouteTrace(paymentInfo);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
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
