/*
 * Routes a payment to its processing class and builds the key that goes with it. getBusiImplInfo
 * checks the payment's sub-business type and picks the implementation, and appendData copies that
 * choice onto the PaymentInfo itself. Only the "pay" sub-type is routed, to PaymentImpl; any other
 * type ends in a service exception.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ocbc.dc.services.payment.company.PaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl implements IPretreat {


    public String getDeveloper() {
        return "devuser";
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return ResManager.loadKDString("华侨永亨银行付款路由。", "PretreatmentImpl_0",
                "ebg-aqap-banks-ocbc-dc");
    }

    /**
     * Always returns false, whatever payment is passed in.
     */
    @Override
    public boolean match(PaymentInfo params) {
        return false;
    }

    /**
     * The package key joins account number, same-bank flag and urgent flag, for example
     * "accNo=123;sameBank=true;urgent=false". The sub-type test ignores case, so "PAY" also
     * matches. A null or unknown sub-type falls through to the exception.
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        packageKey.append("accNo=").append(paymentInfo.getAccNo());
        packageKey.append(";");
        packageKey.append("sameBank=").append(paymentInfo.is2SameBank());
        packageKey.append(";");
        packageKey.append("urgent=").append(paymentInfo.is2Urgent());
        busiImplInfo.setPackageKey(packageKey.toString());
        String subBizType = paymentInfo.getSubBizType();
        if ("pay".equalsIgnoreCase(subBizType)) {
            busiImplInfo.setImplName(PaymentImpl.class.getName());
            return busiImplInfo;
        }
        throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未实现该种业务类型%1$s, 请检查该业务类型是否正确。",
                "PretreatmentImpl_3", "ebg-aqap-banks-ocbc-dc"), subBizType));
    }

    public void appendData(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);

        paymentInfo.setImplClassName(busiImplInfo.getImplName());
        // getBusiImplInfo never sets a query implementation name, so whatever BusiImplInfo holds
        // by default is copied here.
        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());
        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

	/**
	 * Returns null and sends nothing to the bank.
	 */
	@Override
	public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
		return null;
	}
}
