package kd.ebg.aqap.banks.gdnxs.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdnxs.dc.services.payment.other.OtherPaymentImpl;
import kd.ebg.aqap.banks.gdnxs.dc.services.payment.same.SamePaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 付款预处理：付款按收款方是否本行分到行内或跨行转账，其他业务类型不支持。
 */
public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        if (!isPay(paymentInfo)) {
            setImplClassName(paymentInfo, null);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("广东农信社暂不支持%s业务。",
                    "PretreatmentImpl_0", "ebg-aqap-banks-gdnxs-dc", new Object[0]), paymentInfo.getSubBizType()));
        }
        setImplClassName(paymentInfo, isSameBank(paymentInfo) ? SamePaymentImpl.class.getName() : OtherPaymentImpl.class.getName());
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
        return "GDNXS_DC";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
