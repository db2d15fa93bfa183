/*
 * Routes a payment for this bank before it is sent. It rejects any currency other than CNY and any
 * sub-business type outside salary, capital allocation or ordinary payment. It then records on the
 * payment which implementation class handles it: the same-bank one or the other-bank one. Trace
 * nodes are appended as it goes. appendData runs this routing and then records the route trace.
 */
package kd.ebg.aqap.banks.sde.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.sde.dc.services.payment.inner.InnerPayImpl;
import kd.ebg.aqap.banks.sde.dc.services.payment.outter.OutterPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();

        // The check ignores case, so "cny" passes; a null currency fails equalsIgnoreCase and
        // throws.
        if (!"CNY".equalsIgnoreCase(paymentInfo.getCurrency())) {
            //目前顺德农商只支持人民币支付
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("顺德农商行目前只支持人民币支付。", "PretreatmentImpl_0", "ebg-aqap-banks-sde-dc", new Object[0]));
        }

        // Only these three sub-business types are accepted; any other throws, and the message
        // includes the sub-type value.
        if (!isPay_for_salary(paymentInfo) && !isPay_for_capital_allocation(paymentInfo) && !isPay(paymentInfo)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%1$s, 请检查该业务类型是否正确。", "PretreatmentImpl_4", "ebg-aqap-banks-sde-dc", new Object[0]), paymentInfo.getSubBizType()));
        }

        // The result of routing lives only in the class name set on paymentInfo; busiImplInfo
        // holds only the trace.
        if (isSameBank(paymentInfo)) {
            this.setImplClassName(paymentInfo, InnerPayImpl.class.getName());
        } else if (!isSameBank(paymentInfo)) {
            this.setImplClassName(paymentInfo, OutterPayImpl.class.getName());
        }

        //业务trace
        busiImplInfo.appendNode(this.getPaymentPropertyTranslate("subBizType=") + paymentInfo.getSubBizType());
        busiImplInfo.appendNode(this.getMethodName());
        return busiImplInfo;
    }

    public void appendData(PaymentInfo paymentInfo) {
        // The returned info is discarded. The call is kept for setting the implementation class
        // name, which happens before the route trace is recorded.
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        return "";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("付款路由：支付分类", "PretreatmentImpl_3", "ebg-aqap-banks-sde-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        /**
         * 支持所有的付款
         */
        return true;
    }
}
