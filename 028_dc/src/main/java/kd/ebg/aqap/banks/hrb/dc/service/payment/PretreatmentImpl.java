/*
 * Picks the class that sends each payment: salary payments and ordinary payments to a payee at the
 * same bank go to the inner PayImpl, and those to another bank go to the outer PayImpl. Any other
 * sub business type is rejected with an exception. appendData runs getBusiImplInfo first and then
 * records the chosen route on the payment. The returned BusiImplInfo carries only a package key
 * built from the payer account.
 */
package kd.ebg.aqap.banks.hrb.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hrb.dc.service.payment.inner.PayImpl;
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
        // getBusiImplInfo runs first and calls setImplClassName on the payment, so an unsupported
        // type throws here before any route trace is written.
        setPayRouteTrace(paymentInfo, getBusiImplInfo(paymentInfo));
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {

        BusiImplInfo busiImplInfo = new BusiImplInfo();
        String subBizType = paymentInfo.getSubBizType();

        //根据业务类型用不同的实现类
        StringBuilder packageKey = new StringBuilder();
        // The key depends only on the payer account. For example, account 123 gives "accNo=123;"
        // for both salary and ordinary payments.
        packageKey.append("accNo=").append(paymentInfo.getAccNo()).append(";");
        busiImplInfo.setPackageKey(packageKey.toString());

        // The salary and ordinary-payment branches make the same same-bank versus other-bank
        // choice. The order of the checks only decides which test runs first.
        if (isPay_for_salary(paymentInfo)) {
            if (isSameBank(paymentInfo)) {
                setImplClassName(paymentInfo, PayImpl.class.getName());
            } else {
                setImplClassName(paymentInfo, kd.ebg.aqap.banks.hrb.dc.service.payment.outer.PayImpl.class.getName());
            }
        } else if (isPay(paymentInfo)) {
            if (isSameBank(paymentInfo)) {
                setImplClassName(paymentInfo, PayImpl.class.getName());
            } else {
                setImplClassName(paymentInfo, kd.ebg.aqap.banks.hrb.dc.service.payment.outer.PayImpl.class.getName());
            }
        } else {
            // Only salary and ordinary payment types reach a PayImpl. Any other type fails here,
            // and its subBizType is put into the message.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。", "PretreatmentImpl_0", "ebg-aqap-banks-gxnx-cmp",  new Object[0]), subBizType));
        }
        return busiImplInfo;
    }

    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    /**
     * Accepts every payment without any condition.
     */
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
