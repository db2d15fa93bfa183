/*
 * Chooses which transfer implementation handles a payment. Ordinary payments and
 * capital-allocation payments both go to SameBankPayImpl when payer and payee use the same bank,
 * and to OtherBankPayImpl when they do not. Any other business type fails with a service exception
 * that names it. appendData records the chosen route as a trace on the payment. The remaining
 * interface methods are placeholders that return null or false.
 */
package kd.ebg.aqap.banks.jsb.cmp.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jsb.cmp.service.payment.otherbank.OtherBankPayImpl;
import kd.ebg.aqap.banks.jsb.cmp.service.payment.samebank.SameBankPayImpl;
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

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {

        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // The two business-type branches route in the same way; they are kept separate only by the
        // type check.
        if (isPay(paymentInfo)) {
            if (isSameBank(paymentInfo)) {
                setImplClassName(paymentInfo, SameBankPayImpl.class.getName());
            } else {
                setImplClassName(paymentInfo, OtherBankPayImpl.class.getName());
            }
        } else if (isPay_for_capital_allocation(paymentInfo)) {
            if (isSameBank(paymentInfo)) {
                setImplClassName(paymentInfo, SameBankPayImpl.class.getName());
            } else {
                setImplClassName(paymentInfo, OtherBankPayImpl.class.getName());
            }
        } else {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString(
                            "未实现该种业务类型%s, 请检查该业务类型是否正确。", "PretreatmentImpl_0",
                            "ebg-aqap-banks-jsb-cmp", new Object[0]), paymentInfo.getSubBizType()));
        }

        // The package key is always set to an empty string; only the implementation class name set
        // above varies.
        busiImplInfo.setPackageKey("");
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

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Returns false for every payment, so this class never claims a payment through matching
        // itself.
        return false;
    }

}
