/*
 * Routes each payment before it is sent. Sub-business type pay, in any letter case, is assigned to
 * company.PaymentImpl; any other type throws a service error that names it. appendData runs that
 * routing and then records the route trace. match accepts every payment, so all of them pass
 * through here.
 */
package kd.ebg.aqap.banks.ghb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ghb.dc.services.payment.company.PaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 付款预处理：单位付款走单笔转账，其他业务类型不支持
 */
public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // Called for its effect of setting the implementation class or throwing; the returned
        // BusiImplInfo is not used, and the trace is recorded only after routing succeeds.
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        if (!"pay".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
                    "华兴银行暂不支持%s业务。", "PretreatmentImpl_0", "ebg-aqap-banks-ghb-dc"), paymentInfo.getSubBizType()));
        }
        setImplClassName(paymentInfo, PaymentImpl.class.getName());
        return new BusiImplInfo();
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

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
        return ResManager.loadKDString("付款预处理", "PretreatmentImpl_1", "ebg-aqap-banks-ghb-dc");
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
