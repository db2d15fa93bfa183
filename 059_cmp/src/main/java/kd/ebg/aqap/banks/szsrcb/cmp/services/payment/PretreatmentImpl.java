/*
 * Routes each payment, before sending, to a transfer implementation for this bank. Overseas
 * payments are rejected with a service exception. Other payments get TransferSameBankImpl or
 * TransferOtherBankImpl stored on the payment through setImplClassName. A package key built from
 * account number, same-bank flag and urgent flag is then written to the payment, so payments
 * sharing all three values share a key. appendData runs this routing and then records the
 * pay-route trace.
 */
package kd.ebg.aqap.banks.szsrcb.cmp.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.szsrcb.cmp.services.payment.otherbank.TransferOtherBankImpl;
import kd.ebg.aqap.banks.szsrcb.cmp.services.payment.samebank.TransferSameBankImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public EBBankPayResponse doBiz(BankPayRequest paymentInfos) {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        // Nothing in this method sets fields on the returned BusiImplInfo; the chosen class name
        // is stored on the payment itself instead.
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        if (isPay_for_overseaPay(paymentInfo)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持的业务类型", "PretreatmentImpl_0", "ebg-aqap-banks-szsrcb-cmp", new Object[0]));
        } else {
            if (isSameBank(paymentInfo)) { //同行
                setImplClassName(paymentInfo, TransferSameBankImpl.class.getName());
            } else {//跨行
                setImplClassName(paymentInfo, TransferOtherBankImpl.class.getName());
            }
        }
        // For example, account 6222 with a same-bank, non-urgent payment gives
        // "accNo=6222;sameBank=true;urgent=false;", including the trailing semicolon.
        StringBuilder packageKey = new StringBuilder();
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(';');
        packageKey.append("sameBank=").append(paymentInfo.is2SameBank());
        packageKey.append(';');
        packageKey.append("urgent=").append(paymentInfo.is2Urgent());
        packageKey.append(';');

        paymentInfo.setPackageKey(packageKey.toString());
        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // The return value is discarded because the method is called for its effects on
        // paymentInfo. It runs first so the implementation name and package key are already set
        // when the route trace is recorded.
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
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
