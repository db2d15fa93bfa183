/*
 * Routes a payment to its implementation class before it is sent. The capital-allocation and
 * ordinary pay types both go to the single-payment PaymentImpl, and any other sub-business type
 * raises a service exception that names that type. appendData records the routing trace using the
 * result of getBusiImplInfo.
 */
package kd.ebg.aqap.banks.scbb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.scbb.dc.services.payment.single.PaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {
    @Override
    public void appendData(PaymentInfo paymentInfo) {
        setPayRouteTrace(paymentInfo, getBusiImplInfo(paymentInfo));
    }

    private void throwNoSubBizType(String subBizType) throws EBServiceException {
        // This helper throws on every call, and the message template fills %1$s with the
        // sub-business type.
        throw EBExceiptionUtil.serviceException(
                String.format(ResManager.loadKDString("未实现该种业务类型%1$s, 请检查该业务类型是否正确。", "PretreatmentImpl_1", "ebg-aqap-banks-scbb-dc", new Object[0]),
                        subBizType));
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        if (isPay_for_capital_allocation(paymentInfo) || isPay(paymentInfo)) {
            // The class name is stored on the PaymentInfo itself through setImplClassName. The
            // returned BusiImplInfo carries only an empty package key.
            setImplClassName(paymentInfo, PaymentImpl.class.getName());
        } else {
            throwNoSubBizType(paymentInfo.getSubBizType());
        }
        busiImplInfo.setPackageKey("");
        return busiImplInfo;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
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
}
