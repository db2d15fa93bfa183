/*
 * Routes a payment to the implementation class that will send it, and records that choice on the
 * payment info through the PretreatmentTrace helpers. appendData calls getBusiImplInfo and passes
 * the result to setPayRouteTrace. The checks run in a fixed order: sub-account, salary, then
 * ordinary payment split by same or other bank. Any other payment type throws.
 */
package kd.ebg.aqap.banks.gxnx.cmp.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.salary.SalaryPayImpl;
import kd.ebg.aqap.banks.gxnx.cmp.services.payment.sub.PayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // getBusiImplInfo must run first, because it sets the implementation class name that the
        // trace then records.
        setPayRouteTrace(paymentInfo, getBusiImplInfo(paymentInfo));
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        String subBizType = paymentInfo.getSubBizType();
        busiImplInfo.setPackageKey("");
        // The sub-account check comes first, so an account flagged as a sub-account uses the sub
        // PayImpl even when the payment is salary or same-bank.
        if (isSubAcnt(paymentInfo)) {
            setImplClassName(paymentInfo, PayImpl.class.getName());
        } else if (isPay_for_salary(paymentInfo)) {
            setImplClassName(paymentInfo, SalaryPayImpl.class.getName());
        } else if (isPay(paymentInfo)) {
            if (isSameBank(paymentInfo)) {
                setImplClassName(paymentInfo, kd.ebg.aqap.banks.gxnx.cmp.services.payment.samebank.PayImpl.class.getName());
            } else {
                setImplClassName(paymentInfo, kd.ebg.aqap.banks.gxnx.cmp.services.payment.diffbank.PayImpl.class.getName());
            }
        } else {
            // The error message includes the payment's sub business type to show which type had no
            // route.
            throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。",
                            "PretreatmentImpl_0", "ebg-aqap-banks-gxnx-cmp",
                            new Object[0]), subBizType));
        }
        return busiImplInfo;
    }

    public boolean isSubAcnt(PaymentInfo paymentInfo) {
        // This passes the config key, the expected value "true" and the payer's account number to
        // the inherited assertAccountConfig check.
        return assertAccountConfig("GXNX_CMP_IS_SUB_ACNT", "true", paymentInfo.getAccNo());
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


}
