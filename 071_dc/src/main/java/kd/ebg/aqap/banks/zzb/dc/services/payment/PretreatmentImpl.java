/*
 * Picks the payment implementation class for a payment from its sub-business type and, for plain
 * payments, from whether payer and payee use the same bank. getBusiImplInfo sets only the
 * implementation name on a new BusiImplInfo, or throws for types it does not support. appendData
 * runs that choice and copies the implementation name and the query name onto the PaymentInfo.
 * doBiz and the descriptive getters return null, and match returns false.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.payment.allocation.TransferSameBankImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.other.OtherPayImpl;
import kd.ebg.aqap.banks.zzb.dc.services.payment.same.SameBankPayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 业务的预处理方法
 */
public class PretreatmentImpl implements IPretreat {
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        //子业务类型
        String subBizType = paymentInfo.getSubBizType();
        // The allocation check is case-sensitive while the later checks ignore case, so
        // "PAY_FOR_CAPITAL_ALLOCATION" reaches the "pay" test and throws. A null type also ends in
        // the exception below.
        if ("pay_for_capital_allocation".equals(subBizType)) {
            busiImplInfo.setImplName(TransferSameBankImpl.class.getName());
        } else if ("pay_for_salary".equalsIgnoreCase(subBizType)) {
            // Salary payments are rejected with the same unsupported-type message as unknown
            // types.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。", "PretreatmentImpl_1", "ebg-aqap-banks-zzb-dc", new Object[0]), paymentInfo.getSubBizType()));
        } else if (!"pay".equalsIgnoreCase(subBizType)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%s, 请检查该业务类型是否正确。", "PretreatmentImpl_1", "ebg-aqap-banks-zzb-dc", new Object[0]), paymentInfo.getSubBizType()));
        } else if (!paymentInfo.is2SameBank()) {
            busiImplInfo.setImplName(OtherPayImpl.class.getName());
        } else {
            busiImplInfo.setImplName(SameBankPayImpl.class.getName());
        }
        return busiImplInfo;
    }

    public void appendData(PaymentInfo paymentInfo) {
        // An exception from getBusiImplInfo propagates before either setter runs, leaving the
        // PaymentInfo unchanged.
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
    }

    @Override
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

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
