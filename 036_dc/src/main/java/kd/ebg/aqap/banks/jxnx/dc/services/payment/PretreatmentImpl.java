/*
 * Runs before payment and decides how each payment is grouped and which class sends it.
 * getBusiImplInfo builds a package key from the payer account and the same-bank and urgent flags,
 * sets the individual flag from the sub business type, and names PaymentImpl as the sender.
 * appendData copies that result onto the payment.
 */
package kd.ebg.aqap.banks.jxnx.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl implements IPretreat {
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();

        StringBuilder packageKey = new StringBuilder();
        // Payments with equal keys can share a packet. For example, payer 123, same bank, not
        // urgent gives "accNo=123;sameBank=true;urgent=false;".
        packageKey.append("accNo=").append(paymentInfo.getAccNo())
                .append(";").append("sameBank=").append(paymentInfo.is2SameBank()).append(";")
                .append("urgent=").append(paymentInfo.is2Urgent()).append(";");

        String subBizType = paymentInfo.getSubBizType();
        // String literals are compared on the left, so a null sub business type falls through to
        // the final else and is rejected.
        if ("pay_for_salary".equals(subBizType)) {
            paymentInfo.setIndividual(true);
        } else if ("pay_for_capital_allocation".equals(subBizType)) {
            paymentInfo.setIndividual(false);
        } else if ("pay".equals(subBizType)) {
            // A "pay" item that UseConvertor marks neither as salary nor as transfer keeps its
            // individual flag unchanged.
            if (UseConvertor.isSalary(paymentInfo))  // 是工资就是 单笔拆分
            {
                paymentInfo.setIndividual(true);
            } else if (UseConvertor.isTransfer(paymentInfo))  //单笔转账不拆分.
            {
                paymentInfo.setIndividual(false);
            }
        } else {
            // Any sub business type other than the three listed stops pretreatment with a service
            // exception that names that type.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("江苏农信社暂不支持%s业务。", "PretreatmentImpl_2", "ebg-aqap-banks-jsnx-dc",
                    new Object[0]), subBizType));
        }
        // Only the implementation name and the package key are set here; the query implementation
        // name stays as BusiImplInfo holds it.
        busiImplInfo.setImplName(PaymentImpl.class.getName());
        busiImplInfo.setPackageKey(packageKey.toString());
        return busiImplInfo;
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
        // Every payment is accepted, so this pretreatment applies to all of them.
        return true;
    }

    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }
}
