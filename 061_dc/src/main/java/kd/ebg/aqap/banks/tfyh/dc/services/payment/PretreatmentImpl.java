/*
 * Routes each payment to its implementation class: a payment recognised as pay business is
 * assigned PaymentImpl, and anything else raises an error. appendData runs this routing first and
 * then records the route trace.
 */
package kd.ebg.aqap.banks.tfyh.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 付款预处理：根据业务类型选择具体的付款实现类。
 */
public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    /**
     * 设置付款实现类并记录付款路由轨迹。
     */
    @Override
    public void appendData(PaymentInfo param) {
        // This is called for its side effect of setting the implementation class name; the
        // returned object is discarded.
        getBusiImplInfo(param);
        setPayRouteTrace(param);

    }

    /**
     * 仅支持付款业务，其他业务类型报错。
     */
    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        String subBizType = paymentInfo.getSubBizType();
        if (isPay(paymentInfo)) {
            setImplClassName(paymentInfo, PaymentImpl.class.getName());

        } else {
            // The class name is cleared before throwing, so a rejected payment carries no
            // implementation.
            setImplClassName(paymentInfo, null);
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。",
                            "PretreatmentImpl_4", "ebg-aqap-banks-ccb-ccip"),
                    subBizType));
        }
        // The returned object is empty; the routing result is kept on the payment itself.
        return busiImplInfo;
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

    /**
     * 界面上展示的描述
     */
    @Override
    public String getBizDesc() {
        return "TFYH_DC";
    }


    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Every payment is accepted here, and the real check is left to getBusiImplInfo.
        return true;
    }
}
