/*
 * Chooses the payment implementation before a payment is routed. Unless the inherited overseas
 * check flags the payment, getBusiImplInfo names SingleBankPayImpl as the implementation class and
 * returns route info whose package key is empty. It rejects an overseas payment with a service
 * exception. appendData passes that route info to the inherited route trace setter.
 */
package kd.ebg.aqap.banks.nyb.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nyb.dc.service.payment.single.SingleBankPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentIml extends PretreatmentTrace implements IPretreat {

    public void appendData(PaymentInfo paymentInfo) {
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo, getBusiImplInfo(paymentInfo));
    }

    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        busiImplInfo.setPackageKey("");
        // The overseas check and setImplClassName both come from PretreatmentTrace. The class name
        // goes to setImplClassName together with the payment, while the returned info carries only
        // the empty package key.
        if (!isPay_for_overseaPay(paymentInfo)) {
            setImplClassName(paymentInfo, SingleBankPayImpl.class.getName());
            return busiImplInfo;
        }
        // Only the overseas case gets here, so such a payment stops at this point and is never
        // routed.
        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持的业务类型", "PretreatmentImpl_0", "ebg-aqap-banks-nyb-dc", new Object[0]));
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
