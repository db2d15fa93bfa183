/*
 * Routes corporate payments to their connector classes before they are sent. appendData accepts
 * only the "pay" sub-business type. For it, appendData assigns CompanyPayImpl for payment,
 * CompanyQueryPayImpl for result queries, and a package key built from the account, same-bank and
 * urgent flags. Capital allocation, salary and any other type are rejected with a service
 * exception.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;

/**
 * 对公预处理
 */
public class PretreatmentImpl implements IPretreat {
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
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
        return null;
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        return null;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // Example: account 123, same bank, not urgent gives
        // "accNo=123;sameBank=true;urgent=false". The key is built on every call but stored only
        // on the pay branch.
        StringBuilder packageKey = new StringBuilder();
        packageKey.append("accNo=")
                .append(paymentInfo.getAccNo())
                .append(";")
                .append("sameBank=")
                .append(paymentInfo.is2SameBank())
                .append(";")
                .append("urgent=")
                .append(paymentInfo.is2Urgent());

        if ("pay_for_capital_allocation".equals(paymentInfo.getSubBizType())) {
           throw new EBServiceException(ResManager.loadKDString("划拨业务暂不支持。","PretreatmentImpl_0", "ebg-aqap-banks-lzccb-dc", new Object[0]));
        } else if ("pay_for_salary".equals(paymentInfo.getSubBizType())) {
            throw new EBServiceException(ResManager.loadKDString("暂不支持代发业务。","PretreatmentImpl_1", "ebg-aqap-banks-lzccb-dc", new Object[0]));

        } else if ("pay".equals(paymentInfo.getSubBizType())) {
            paymentInfo.setImplClassName(CompanyPayImpl.class.getName());
            paymentInfo.setQueryImplClassName(CompanyQueryPayImpl.class.getName());
            paymentInfo.setPackageKey(packageKey.toString());
        }else{
            // Any type not matched above, including null, is rejected with the type value placed
            // in the message, so a null type shows as "null".
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("未实现此业务类型：%s","PretreatmentImpl_2", "ebg-aqap-banks-lzccb-dc", new Object[0]), paymentInfo.getSubBizType()));
        }

    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }
}
