/*
 * A pre-processing hook that checks a payment's business type and records which implementation
 * class handles it, then sets the route trace. Three cases are supported: ordinary payment,
 * capital allocation, and salary payments whose purpose passes isReimUseCN. All of them select
 * CompanyPayImpl, and every other type throws a service exception. match accepts every payment,
 * and doBiz does no work.
 */
package kd.ebg.aqap.banks.bjrcb.cmp.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    /**
     * The type check runs first, so an unsupported type throws before any route trace is set.
     */
    public void appendData(PaymentInfo paymentInfo) {
        getBusiImplInfo(paymentInfo);

        setPayRouteTrace(paymentInfo);
    }


    /**
     * The chosen class is stored on the payment through setImplClassName. The BusiImplInfo that is
     * returned is a new object that is not filled in here.
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // @see BankTransType，排除非支持的业务类型
        if (isPay(paymentInfo)) {
            // payAPI使用，普通支付
            setImplClassName(paymentInfo, CompanyPayImpl.class.getName());
        } else if (isPay_for_capital_allocation(paymentInfo)) {
            // payAPI使用，调拨
            setImplClassName(paymentInfo, CompanyPayImpl.class.getName());
        } else if (isPay_for_salary(paymentInfo)) {
            // payAPI使用，发工资下的子类型
            if (isReimUseCN(paymentInfo)) {
                setImplClassName(paymentInfo, CompanyPayImpl.class.getName());
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现代发工资的付款业务。", "PretreatmentImpl_2", "ebg-aqap-banks-bjrcb-cmp", new Object[0]), paymentInfo.getSubBizType()));
            }
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。", "PretreatmentImpl_1", "ebg-aqap-banks-bjrcb-cmp", new Object[0]), paymentInfo.getSubBizType()));
        }
        return busiImplInfo;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest paymentInfo) {
        // 预处理不执行实际业务
        return null;
    }

    public String getDeveloper() {
        return "";
    }

    public String getBizCode() {
        return "";
    }

    public String getBizDesc() {
        return "";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
