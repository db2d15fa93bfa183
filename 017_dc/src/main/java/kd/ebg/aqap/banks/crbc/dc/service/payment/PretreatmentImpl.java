/*
 * Routes a payment to the implementation class that should execute it: individual payments,
 * same-bank corporate payments, or cross-bank corporate payments. The choice is written onto the
 * PaymentInfo through the inherited setImplClassName. appendData runs that routing and then
 * records the route through the PretreatmentTrace base. A request that isPay does not accept is
 * rejected with a service exception before any class name is set.
 */
package kd.ebg.aqap.banks.crbc.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crbc.dc.service.payment.company.OtherBankCompanyPayImpl;
import kd.ebg.aqap.banks.crbc.dc.service.payment.company.SameBankCompanyPayImpl;
import kd.ebg.aqap.banks.crbc.dc.service.payment.individual.IndividualPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * <p>付款分发：个人、同行对公、跨行对公
 *
 */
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

    /**
     * <pre>
     * 按付款类型设置业务实现类名，非付款业务抛出异常。
     *
     * </pre>
     */
    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        // The returned BusiImplInfo is created empty; the routing result is stored on paymentInfo,
        // not in this object.
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        if (isPay(paymentInfo)) {
            // Individual payments go to one class whatever the receiving bank; only corporate
            // payments are split by bank.
            if (isIndividual(paymentInfo)) {
                setImplClassName(paymentInfo, IndividualPayImpl.class.getName());
            } else if (!isIndividual(paymentInfo)){//对公
                // A corporate payment within the same bank uses the same-bank class; otherwise it
                // uses the cross-bank class.
                if (isSameBank(paymentInfo)){
                    setImplClassName(paymentInfo, SameBankCompanyPayImpl.class.getName());
                }else if (!isSameBank(paymentInfo)){
                    setImplClassName(paymentInfo, OtherBankCompanyPayImpl.class.getName());
                }
            }
        } else {
            // Anything that is not a payment ends here with a localized "unsupported business
            // type" error.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持的业务类型。","PretreatmentImpl_0",
                    "ebg-aqap-banks-crbc-dc", new Object[0]));
        }
        return busiImplInfo;
    }

    /**
     * 设置业务实现类并记录付款路由
     *
     * @param paymentInfo
     */
    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // Routing runs first, so the trace is written only after a class name has been set; a
        // non-payment throws before any trace is recorded. The returned BusiImplInfo is ignored.
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    /**
     * @param bankPayRequest this is bankPayRequest
     * @return EBBankPayResponse
     */
    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    /**
     * @param paymentInfo the paymentInfo
     * @return boolean
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
