package kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.withdrawal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe.PayParser;
import kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe.QueryPaymentImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 对公钱包提现（NWXM04），一次一笔，结果由 NWXM06 钱包流水交易状态查询得到。
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPaymentImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "lee";
    }

    @Override
    public String getBizCode() {
        return "NWXM04";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("NWXM04对公钱包提现。", "PaymentImpl_0", "ebg-aqap-banks-ccb-ecny", new Object[0]);
    }

    /**
     * Chosen only by name, as PretreatmentImpl routes subBizType "withdrawal" here.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        return new PayPacker().packPay(request.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        new PayParser().parsePay(request.getPaymentInfoAsArray(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
