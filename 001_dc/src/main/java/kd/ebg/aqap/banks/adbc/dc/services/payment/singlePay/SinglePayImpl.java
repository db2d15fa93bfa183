/*
 * Plugs the single transfer into the payment framework. pack and parse hand the request's payment
 * array to PayPacker and PayParser, and defaultQueryClass names SingleQueryPayImpl as the class
 * that checks the result later.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class SinglePayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // One payment per request, which is why PayPacker and PayParser read only the first
        // element.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SingleQueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return new PayPacker().packPay(bankPayRequest.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        new PayParser().parsePay(bankPayRequest.getPaymentInfoAsArray(), rspStr);
        // The response wraps the same payment objects whose states PayParser has just set.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        return "eb.biz.001.1";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("普通转账支付", "SinglePayImpl_0", "ebg-aqap-banks-adbc-dc");
    }
}
