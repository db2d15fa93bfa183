/*
 * Runs before a payment is sent: it picks the implementation class that will process each
 * PaymentInfo from the payment's sub-business type and flags, and it builds a package key from the
 * account, same-bank and urgent flags. appendData stores both on the payment, so later steps read
 * them from the PaymentInfo itself.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.arcu.dc.services.payment.allocate.AllocPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.batchpay.BtcPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.collection.CollectPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.foreign.ForeignPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.salary.SalPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.sbank.SbankPaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl implements IPretreat {

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        // The key joins three fields, for example accNo=123;sameBank=true;urgent=false;, so
        // payments share a key only when the account, the same-bank flag and the urgent flag all
        // agree.
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(";");
        packageKey.append("sameBank=").append(paymentInfo.is2SameBank());
        packageKey.append(";");
        packageKey.append("urgent=").append(paymentInfo.is2Urgent());
        packageKey.append(";");
        busiImplInfo.setPackageKey(packageKey.toString());

        String subBizType = paymentInfo.getSubBizType();
        if ("pay_for_salary".equals(subBizType)) {
            busiImplInfo.setImplName(SalPaymentImpl.class.getName());
        } else if ("pay_for_capital_allocation".equals(subBizType)) {
            //是否是资金归集
            if (UseConvertor.isTransUp(paymentInfo)) {//归集
                busiImplInfo.setImplName(CollectPaymentImpl.class.getName());
            } else {//上划收款和下划付款
                busiImplInfo.setImplName(AllocPaymentImpl.class.getName());
            }
        } else if ("pay".equals(subBizType)) {
            // For plain payments isSalary selects the batch implementation first; only otherwise
            // does the same-bank flag choose between the in-bank and the transfer implementation.
            if (UseConvertor.isSalary(paymentInfo)) {//批量付款
                busiImplInfo.setImplName(BtcPaymentImpl.class.getName());
            } else {
                if (paymentInfo.is2SameBank()) {//行内
                    busiImplInfo.setImplName(SbankPaymentImpl.class.getName());
                } else {//转账
                    busiImplInfo.setImplName(ForeignPaymentImpl.class.getName());
                }
            }
        } else {
            // Any other sub-business type, including null, is rejected with a service exception
            // naming the type.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("安徽农信社暂不支持%s业务。", "PretreatmentImpl_2", "ebg-aqap-banks-arcu-dc", new Object[0]), subBizType));
        }
        busiImplInfo.setPackageKey(packageKey.toString());
        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        // getBusiImplInfo does not assign a query implementation name, so this copies whatever
        // value the BusiImplInfo holds by itself.
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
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
        // Every payment is accepted by this pretreatment.
        return true;
    }
}
