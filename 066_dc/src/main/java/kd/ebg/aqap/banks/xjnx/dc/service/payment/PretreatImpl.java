/*
 * Routes each payment to one of two payment implementations before sending: payments for which
 * isSameBank is true go to InnerPaymentImpl, and all others go to CrossPaymentImpl. The chosen
 * class name is recorded against the payment through setImplClassName. appendData runs this
 * routing and then records the route trace, always in that order.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.payment;

import kd.ebg.aqap.banks.xjnx.dc.service.payment.cross.CrossPaymentImpl;
import kd.ebg.aqap.banks.xjnx.dc.service.payment.inner.InnerPaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatImpl extends PretreatmentTrace implements IPretreat {
    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo implInfo = new BusiImplInfo();
        // isSameBank picks the branch: true selects the same-bank class and false selects the
        // interbank class.
        if (isSameBank(paymentInfo)) {
            setImplClassName(paymentInfo,InnerPaymentImpl.class.getName());//本行
        } else {
            setImplClassName(paymentInfo,CrossPaymentImpl.class.getName());//跨行
        }
        return implInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // The implementation class is set on the payment first, then the route trace is recorded;
        // the returned BusiImplInfo is not used here.
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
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

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
