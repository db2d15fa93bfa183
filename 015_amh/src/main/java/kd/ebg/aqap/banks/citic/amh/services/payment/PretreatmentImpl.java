/*
 * Chooses the implementation class for a payment before it is processed. appendData records a
 * route trace built from getBusiImplInfo. That method accepts only overseas payments whose use
 * text equals the localized "中信AMH" label, routing them to CompanyImpl with an empty package key.
 * Every other payment raises a service exception that names its sub-business type.
 */
package kd.ebg.aqap.banks.citic.amh.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.citic.amh.services.payment.oversea.CompanyImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        setPayRouteTrace(paymentInfo, getBusiImplInfo(paymentInfo));
    }

    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {

        //业务实现路由类
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        String subBizType = paymentInfo.getSubBizType();
        // The use text is compared with a localized resource string, so the match depends on the
        // text that resource loads.
        if(isPay_for_overseaPay(paymentInfo)  && ResManager.loadKDString("中信AMH", "PretreatmentImpl_3",
                "ebg-aqap-banks-citic-amh", new Object[]{}).equals(paymentInfo.getUseCN())){
            setImplClassName(paymentInfo, CompanyImpl.class.getName());
            busiImplInfo.setPackageKey("");
            return busiImplInfo;
        }else {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager
                            .loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。", "PretreatmentImpl_2",
                                    "ebg-aqap-banks-citic-amh", new Object[]{}), subBizType));
        }
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "Pretreatment";
    }

    @Override
    public String getBizDesc() {
        return "Pretreatment";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepts every payment, leaving all routing decisions to getBusiImplInfo.
        return true;
    }

}
