/*
 * Chooses the implementation class for each payment during pretreatment and records the route.
 * appendData calls getBusiImplInfo, which writes the chosen class name onto the payment, then
 * passes the result to setPayRouteTrace. The remaining overrides return null or false and carry no
 * logic.
 */
package kd.ebg.aqap.banks.njb.dc.services.payment.otherbank;

import kd.ebg.aqap.banks.njb.dc.services.payment.otherbank.batch.CompanyBatchPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.util.ShowTipUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo, busiImplInfo);
    }

    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        //只处理对外支付，其他的交给别的实现类
        if (isPay(paymentInfo) || isPay_for_capital_allocation(paymentInfo)) {
            //只要是合并支付的，直接选择合并支付实现类
            if (isMerge(paymentInfo) && paymentInfo.getTotalCount().intValue() > 1) {
                setImplClassName(paymentInfo, CompanyBatchPayImpl.class.getName());
            } else {
                setImplClassName(paymentInfo, CompanyPayImpl.class.getName());
            }
        } else {
            throw EBExceiptionUtil.serviceException(ShowTipUtil.getSubBizTypeCheckMsg(paymentInfo.getSubBizType()));
        }
        // The package key is always set to an empty string.
        busiImplInfo.setPackageKey("");
        return busiImplInfo;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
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
        return false;
    }

}
