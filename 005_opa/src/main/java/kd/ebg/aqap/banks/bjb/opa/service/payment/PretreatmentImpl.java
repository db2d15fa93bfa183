/*
 * Chooses the payment implementation before a transfer is sent. Payments that `isPay` accepts are
 * bound to `PaymentImpl` by class name, and any other payment is rejected with a service exception
 * built from its sub-business type. `appendData` runs that check first and records the route trace
 * only after it passes.
 */
package kd.ebg.aqap.banks.bjb.opa.service.payment;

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
    public String getDeveloper() {
        return "";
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
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // The chosen class name is written onto the `PaymentInfo` through `setImplClassName`, not
        // onto the returned `BusiImplInfo`, which goes back empty.
        if (isPay(paymentInfo)) {
            setImplClassName(paymentInfo, PaymentImpl.class.getName());
        } else {
            String message = ShowTipUtil.getSubBizTypeCheckMsg(paymentInfo.getSubBizType());
            throw EBExceiptionUtil.serviceException(message);
        }
        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // Order matters: an unsupported payment throws here, so no route trace is recorded for it.
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
