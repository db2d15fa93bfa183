/*
 * Sends a batch transfer as bank message eb.biz.003.1. pack hands the request's payments to
 * PayPacker, which builds the header and XML body, and parse hands the bank's reply to PayParser,
 * which writes each payment's state onto the same PaymentInfo objects before they are wrapped in
 * the response. Results are fetched later through BatchQueryPayImpl, the default query class.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

/**
 * 批量转账交易
 */
public class BatchPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public String getDeveloper() {
        return "Kingdee";
    }

    @Override
    public String getBizCode() {
        return "eb.biz.003.1";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("批量转账交易"
                , "BatchPayImpl_0", "ebg-aqap-banks-adbc-dc", new Object[0]);
    }

    @Override
    public int getBatchSize() {
        return 50;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return BatchQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return new PayPacker()
                .packPay(bankPayRequest.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        new PayParser()
                .parsePay(bankPayRequest.getPaymentInfoAsArray(), rspStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
