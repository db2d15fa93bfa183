/*
 * Routes a payment to the class that will send it to the bank. getBusiImplInfo accepts only CNY,
 * picks a single or batch payment class from the sub-business type and payment count, and builds a
 * package key from the account, same-bank flag and urgent flag. appendData runs that routing and
 * copies the chosen class names and the package key onto the PaymentInfo.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay.BatchPayImpl;
import kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay.SinglePayImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;

public class PretreatmentImpl implements IPretreat {

    EBGLogger logger = EBGLogger.getInstance().getLogger(PretreatmentImpl.class);

    public String getDeveloper() {
        return "ExampleVendor";
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    /**
     * Unsupported currencies and unknown or unimplemented sub-business types throw before any
     * routing result is returned.
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        if (!"CNY".equals(paymentInfo.getCurrency())) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("不支持外币，只支持人民币CNY。", "PretreatmentImpl_0", "ebg-aqap-banks-adbc-dc", new Object[0]));
        }
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // Payments that share an account, same-bank flag and urgent flag get the same key, for
        // example "accNo=123;sameBank=true;urgent=false;".
        StringBuilder packageKey = new StringBuilder();
        packageKey.append("accNo=");
        packageKey.append(paymentInfo.getAccNo());
        packageKey.append(";");
        packageKey.append("sameBank=");
        packageKey.append(paymentInfo.is2SameBank());
        packageKey.append(";");
        packageKey.append("urgent=");
        packageKey.append(paymentInfo.is2Urgent());
        packageKey.append(";");
        String subBizType = paymentInfo.getSubBizType();
        logger.info("支付交易开始------" + subBizType);
        logger.info("支付交易开始TotalCount------" + paymentInfo.getTotalCount());
        // For a plain "pay", a total count of 3 goes to BatchPayImpl. A count of 1 or less goes to
        // SinglePayImpl.
        if ("pay".equals(subBizType)) {
            if (paymentInfo.getTotalCount() > 1) {
                busiImplInfo.setImplName(BatchPayImpl.class.getName());
            } else {
                busiImplInfo.setImplName(SinglePayImpl.class.getName());
            }
        } else if ("pay_for_linkpay".equals(subBizType)) {
            throw EBExceiptionUtil.serviceException(
                            String.format(ResManager.loadKDString("未实现该种业务类型%1$s。", "PretreatmentImpl_3", "ebg-aqap-banks-adbc-dc", new Object[0]),
                                    subBizType));
        } else if ("pay_for_capital_allocation".equals(subBizType)) { //资金调拨
            // Capital allocation always goes to the single-payment class and salary always goes to
            // the batch class, whatever the count.
            busiImplInfo.setImplName(SinglePayImpl.class.getName());
        } else if ("pay_for_salary".equals(subBizType)) { //发放工资
            busiImplInfo.setImplName(BatchPayImpl.class.getName());
        } else {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("未实现该种业务类型%1$s, 请检查该业务类型是否正确。", "PretreatmentImpl_4", "ebg-aqap-banks-adbc-dc", new Object[0]),
                            subBizType));
        }
        busiImplInfo.setPackageKey(packageKey.toString());
        return busiImplInfo;
    }

    /**
     * Writes the routing result onto the payment object itself. The query class name is copied as
     * BusiImplInfo holds it, because getBusiImplInfo never sets it.
     */
    public void appendData(PaymentInfo paymentInfo) {
         BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);
         paymentInfo.setImplClassName(busiImplInfo.getImplName());
         paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
         paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    /**
     * Accepts every payment, so this pretreatment applies to all requests for this bank.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }
}
