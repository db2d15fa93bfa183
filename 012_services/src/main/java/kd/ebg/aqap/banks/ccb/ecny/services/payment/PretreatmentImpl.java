/*
 * Routes each payment to one of three wallet payment implementations before it is sent. appendData
 * asks getBusiImplInfo for routing data, then copies its implementation name, query implementation
 * name and package key onto the PaymentInfo. The choice depends only on subBizType. Because match
 * accepts every payment, any payment handed to this class goes through that routing.
 */
package kd.ebg.aqap.banks.ccb.ecny.services.payment;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe.PaymentImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl implements IPretreat {

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // getBusiImplInfo throws before returning for an unknown subBizType. In that case none of
        // the three setters below run, and the PaymentInfo keeps its earlier values.
        BusiImplInfo busiImplInfo = getBusiImplInfo(paymentInfo);//路由信息

        paymentInfo.setImplClassName(busiImplInfo.getImplName());

        paymentInfo.setQueryImplClassName(busiImplInfo.getQueryImplName());

        paymentInfo.setPackageKey(busiImplInfo.getPackageKey());
    }

    /**
     * The package key is the incoming key with a semicolon appended: "abc" becomes "abc;", and a
     * null key becomes "null;" because StringBuilder writes null as that text.
     */
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        StringBuilder packageKey = new StringBuilder();
        packageKey.append(paymentInfo.getPackageKey());

        String explanation = paymentInfo.getExplanation();

        packageKey.append(";");

        String subBizType = paymentInfo.getSubBizType();


        // The comparison is case-sensitive and null-safe. "pay" picks the etoe PaymentImpl, and
        // "withdrawal" and "recharge" pick the classes in those packages. Any other value,
        // including null or "Pay", throws a service exception.
        if ("pay".equals(paymentInfo.getSubBizType())) {
            //ep钱包的通用转账
            busiImplInfo.setImplName(PaymentImpl.class.getName());
        } else if ("withdrawal".equals(paymentInfo.getSubBizType())) {
            //对公钱包提现
            busiImplInfo.setImplName(kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.withdrawal.PaymentImpl.class.getName());
        } else if ("recharge".equals(paymentInfo.getSubBizType())) {
            //对公钱包充值
            busiImplInfo.setImplName(kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.recharge.PaymentImpl.class.getName());

        } else {
            throw EBExceiptionUtil.serviceException("error ecny pay");
        }
        //追加路由信息及方法
        busiImplInfo.appendNode("subBizType=" + subBizType);
        busiImplInfo.setPackageKey(packageKey.toString());
        busiImplInfo.appendNode(getMethodName());
        return busiImplInfo;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "kim";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("建行付款路由", "PretreatmentImpl_3", "ebg-aqap-banks-ccb-ecny", new Object[0]);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("建行付款路由", "PretreatmentImpl_3", "ebg-aqap-banks-ccb-ecny", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return true;
    }
}
