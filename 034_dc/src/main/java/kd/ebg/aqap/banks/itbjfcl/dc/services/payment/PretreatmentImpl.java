/*
 * Routes each payment before sending. appendData resolves the implementation and then records the
 * route trace. getBusiImplInfo rejects any payment that isPay refuses and otherwise names
 * PaymentImpl as the payment's handler. match accepts every payment, and doBiz does no work,
 * because the payment itself is sent by PaymentImpl.
 */
package kd.ebg.aqap.banks.itbjfcl.dc.services.payment;

import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 付款预处理：普通付款交给 PaymentImpl，其他业务类型不支持。
 */
public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        getBusiImplInfo(paymentInfo);
        // This runs only if getBusiImplInfo did not throw, so a trace is recorded only for a
        // payment routed to PaymentImpl.
        setPayRouteTrace(paymentInfo);
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        if (!isPay(paymentInfo)) {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getSubBizTypeCheckMsg(paymentInfo.getSubBizType()));
        }
        setImplClassName(paymentInfo, PaymentImpl.class.getName());
        // The chosen class travels on the PaymentInfo through setImplClassName; the returned
        // BusiImplInfo is empty.
        return new BusiImplInfo();
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        // Pretreatment sends nothing to the bank, so it has no response to return.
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
        return "ITBJFCL_DC";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
