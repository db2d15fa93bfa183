/*
 * Routes each payment to one of two implementation classes. Plain payments go to the
 * single-payment PaymentImpl, salary payments go to the salary PaymentImpl, and any other
 * sub-business type is rejected with a service exception. appendData runs this routing and only
 * then records the route trace.
 */
package kd.ebg.aqap.banks.hbb.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hbb.dc.service.payment.single.PaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PaymentPretment extends PretreatmentTrace implements IPretreat {
    public PaymentPretment() {
    }

    public String getDeveloper() {
        return "alex";
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("河北银行付款分发类，区分同行和跨行。", "PaymentPretment_0", "ebg-aqap-banks-hbb-dc", new Object[0]);
    }

    /**
     * Accepts every payment, so this pretreatment applies to all payments of this bank; the
     * sub-business type is checked only later, in getBusiImplInfo.
     */
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    /**
     * The chosen class name is written onto the payment through setImplClassName; the BusiImplInfo
     * returned is a new, unfilled object.
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        String subBizType = paymentInfo.getSubBizType();
        if (this.isPay(paymentInfo)) {
            this.setImplClassName(paymentInfo, PaymentImpl.class.getName());
        } else {
            // isPay is tested first, so a payment that passes both checks is routed to the
            // single-payment class.
            if (!this.isPay_for_salary(paymentInfo)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。", "PaymentPretment_3", "ebg-aqap-banks-hbb-dc", new Object[0]), subBizType));
            }

            // The fully qualified name is needed because the simple name PaymentImpl is already
            // imported for the single-payment class.
            this.setImplClassName(paymentInfo, kd.ebg.aqap.banks.hbb.dc.service.payment.salary.PaymentImpl.class.getName());
        }

        return busiImplInfo;
    }

    public void appendData(PaymentInfo paymentInfo) {
        this.getBusiImplInfo(paymentInfo);
        this.setPayRouteTrace(paymentInfo);
    }

    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }
}
