/*
 * Routes each payment before it is sent. getBusiImplInfo accepts only payments for which isPay
 * holds and whose currency is CNY. It records PaymentImpl's class name on the payment and returns
 * a package key built from the payer account. appendData records that route with setPayRouteTrace.
 * Every other case throws a service exception.
 */
package kd.ebg.aqap.banks.mufgb.chn.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 未实现业务交易请在此方法抛异常提示<br>
 */
public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        setPayRouteTrace(paymentInfo, getBusiImplInfo(paymentInfo));
    }


    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        // The key holds only the payer account: account 123 gives "accNo=123;".
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(";");
        if (isPay(paymentInfo)) {
            // The comparison ignores case, so "cny" passes; a null currency fails the check and
            // throws.
            if (!"CNY".equalsIgnoreCase(paymentInfo.getCurrency()))
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("暂未实现外币支付", "PretreatmentImpl_0", "ebg-aqap-banks-mufgb-chn", new Object[0]));
            setImplClassName(paymentInfo, PaymentImpl.class.getName());
            busiImplInfo.setPackageKey(packageKey.toString());
            return busiImplInfo;
        } else {
            // The message names the payment's subBizType, so the log shows which type was refused.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。", "PretreatmentImpl_1", "ebg-aqap-banks-mufgb-chn", new Object[0]), paymentInfo.getSubBizType()));
        }

    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    /**
     * 开发人员
     *
     * @return
     */
    @Override
    public String getDeveloper() {
        return null;
    }

    /**
     * 业务代码
     *
     * @return
     */
    @Override
    public String getBizCode() {
        return null;
    }

    /**
     * 业务描述
     *
     * @return
     */
    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepts every payment.
        return true;
    }

}
