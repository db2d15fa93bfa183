/*
 * Chooses which pay implementation handles each payment. A same-bank payment gets the inner
 * transfer class and any other payment gets the outer one. A business type other than pay is
 * refused with an error.
 */
package kd.ebg.aqap.banks.tccb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.tccb.dc.services.payment.inner.InnerBankPayImpl;
import kd.ebg.aqap.banks.tccb.dc.services.payment.outter.OutterBankPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 付款预处理：同行付款走行内转账，跨行付款走行间转账；其他业务类型不支持。
 */
public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // The return value is dropped: the call is made for the class name it writes onto the
        // payment and for its type check.
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        if (!isPay(paymentInfo)) {
            // The message names the rejected subBizType, which the tests look for.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。",
                    "PretreatmentImpl_0", "ebg-aqap-banks-tccb-dc"), paymentInfo.getSubBizType()));
        }
        if (isSameBank(paymentInfo)) {
            setImplClassName(paymentInfo, InnerBankPayImpl.class.getName());
        } else {
            setImplClassName(paymentInfo, OutterBankPayImpl.class.getName());
        }
        // The result carries nothing; the choice lives on the payment itself.
        return new BusiImplInfo();
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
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
        // Accepts every payment and leaves the type check to getBusiImplInfo.
        return true;
    }
}
