/*
 * Picks, for each outgoing payment, the payment implementation class that will execute it, and
 * records how that choice was reached. getBusiImplInfo accepts only pay, salary and
 * capital-allocation types, then set2SinglePay reads the "pay_route_sel" business setting. The
 * aggregate option selects AggregatePayImpl. The transfer option splits by same-bank versus
 * cross-bank and, for cross-bank, by amount. The choice is written onto the PaymentInfo through
 * setImplClassName, so callers act on the changed payment rather than on the empty BusiImplInfo
 * that is returned.
 */
package kd.ebg.aqap.banks.gyb.dc.payment;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gyb.dc.payment.aggregate.AggregatePayImpl;
import kd.ebg.aqap.banks.gyb.dc.payment.otherbank.TransferOtherBankImpl;
import kd.ebg.aqap.banks.gyb.dc.payment.samebank.TransferSameBankImpl;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {

    @Override
    public String getDeveloper() {
        return "dev_one";
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("付款路由", "PretreatmentImpl_0",
                                       "ebg-aqap-banks-gyb-dc", new Object[0]);
    }


    /**
     * When the route setting matches neither option, no class name is set on the payment.
     */
    private void set2SinglePay(PaymentInfo paymentInfo) {
        if (isB2eAggregatePayment()) {//单笔代理支付
            setImplClassName(paymentInfo, AggregatePayImpl.class.getName());
        } else if (isB2eTransferInBank4UTF8()) {//子路由
            if (paymentInfo.is2SameBank()) {//同行  PAY/B2eTransferInBank4UTF8
                setImplClassName(paymentInfo, TransferSameBankImpl.class.getName());
            } else if (!paymentInfo.is2SameBank()) {//跨行 50000
                // compareTo ignores scale, so 50000.00 equals 50000 and takes the <= branch, while
                // 50000.01 takes the > branch to otherbank.TransferOtherBankImpl. The amount must
                // be non-null, or compareTo throws.
                BigDecimal amount = paymentInfo.getAmount();
                BigDecimal level = new BigDecimal("50000");
                if (amount.compareTo(level) > 0) {
                    this.addRoute(false, "Amount：" + amount.toPlainString(), ">", "50000");
                    setImplClassName(paymentInfo, TransferOtherBankImpl.class.getName());
                } else {
                    this.addRoute(false, "Amount：" + amount.toPlainString(), "<=", "50000");
                    // This class has the same simple name as the imported one but lives in the
                    // superBank subpackage, so the fully qualified name is required to tell them
                    // apart.
                    setImplClassName(paymentInfo,
                            kd.ebg.aqap.banks.gyb.dc.payment.otherbank.superBank.TransferOtherBankImpl.class.getName());
                }
            }
        }
    }

    @Override
    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {

        BusiImplInfo busiImplInfo = new BusiImplInfo();
        if (isPay(paymentInfo) || isPay_for_salary(paymentInfo)
                || isPay_for_capital_allocation(paymentInfo)) {
            set2SinglePay(paymentInfo);
        } else {
            // Any other business type is rejected before any routing happens.
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("不支持的业务类型。",
                                                              "PretreatmentImpl_1",
                                                              "ebg-aqap-banks-gyb-dc", new Object[0]));
        }

        return busiImplInfo;
    }

    @Override
    public void appendData(PaymentInfo paymentInfo) {
        // Routing must run first so the class name and route entries are in place before the
        // payment's route trace is appended.
        getBusiImplInfo(paymentInfo);
        //追加付款路由
        setPayRouteTrace(paymentInfo);
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    public boolean isB2eAggregatePayment() {
        return assertBusinessConfig("pay_route_sel", "B2eAggregatePayment");
    }

    public boolean isB2eTransferInBank4UTF8() {
        return assertBusinessConfig("pay_route_sel", "B2eTransferInBank4UTF8/B2eTransferOutBank4UTF8");
    }

}
