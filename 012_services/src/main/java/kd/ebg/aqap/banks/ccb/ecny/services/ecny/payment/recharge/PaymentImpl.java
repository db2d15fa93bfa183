/*
 * Supplies the NWXM03 transaction code and its description. Every other step is inherited from the
 * wallet transfer class, and the request is built by this package's PayPacker.
 */
package kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.recharge;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;

/**
 * 对公钱包充值（NWXM03），一次一笔，结果由 NWXM06 钱包流水交易状态查询得到；批量、查询类、应答解析及
 * 只按名称选用（PretreatmentImpl 将 subBizType "recharge" 路由至此）与钱包通用转账相同，只有交易码和报文不同。
 */
public class PaymentImpl extends kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe.PaymentImpl {

    @Override
    public String getBizCode() {
        return "NWXM03";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("NWXM03对公钱包充值。", "PaymentImpl_0", "ebg-aqap-banks-ccb-ecny", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        // PayPacker resolves within this package, not the transfer one.
        return new PayPacker().packPay(request.getPaymentInfoAsArray());
    }
}
