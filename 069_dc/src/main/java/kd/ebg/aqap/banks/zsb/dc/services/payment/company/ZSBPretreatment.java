/*
 * Picks the bank implementation for each payment before it is sent. Ordinary pay, linked pay,
 * capital allocation and salary payments all get CompanyPayImpl recorded as their implementation
 * class, with an empty package key. Any other type throws a service exception naming the sub
 * business type. appendData runs that choice and then records the route trace on the payment.
 */
package kd.ebg.aqap.banks.zsb.dc.services.payment.company;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 预处理业务，为支付指定使用的直连交易实现
 */
public class ZSBPretreatment extends PretreatmentTrace implements IPretreat
{
    public String getDeveloper() {
        return "dev_beta";
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return "";
    }


    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo)
    {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        String className = "";

        // The four checks are inherited from PretreatmentTrace, and any one being true is enough
        // to route to CompanyPayImpl.
        if (this.isPay(paymentInfo) || this.isPay_for_linkPay(paymentInfo)|| this.isPay_for_capital_allocation(paymentInfo) || this.isPay_for_salary(paymentInfo) ) {
            className = CompanyPayImpl.class.getName();
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。",
                    "PretreatmentImpl_0", "ebg-aqap-banks-zsb-dc"), paymentInfo.getSubBizType()));
        }
        setImplClassName(paymentInfo, className);
        busiImplInfo.setPackageKey("");
        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // getBusiImplInfo runs first, so the class name is already set on the payment, and its
        // result is passed to setPayRouteTrace.
        BusiImplInfo busiImplInfo = this.getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo, busiImplInfo);
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest){
        return null;
    }

    /**
     * Accepts every payment.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
