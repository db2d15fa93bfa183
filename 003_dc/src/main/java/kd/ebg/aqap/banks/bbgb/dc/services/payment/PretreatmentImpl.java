/*
 * Routes salary, ordinary and capital-allocation payments to PayImpl and rejects every other type
 * with a service exception. appendData runs this routing first and only then records the route
 * trace on the payment.
 */
package kd.ebg.aqap.banks.bbgb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {
    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // The choice is recorded on the payment through setImplClassName; the BusiImplInfo that is
        // returned is the new, empty instance built above.
        if (isPay_for_salary(paymentInfo) ||
                isPay(paymentInfo) ||
                isPay_for_capital_allocation(paymentInfo)) {
            setImplClassName(paymentInfo, PayImpl.class.getName());
        } else {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持的业务类型。", "PretreatmentImpl_1", "ebg-aqap-banks-bbgb-dc", new Object[0]));
        }
        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // The return value is ignored: the call is made for its side effect and for its exception,
        // so an unsupported type stops the process before any route trace is written.
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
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
