/*
 * Plugs the status query for single transfers into the framework. It sends the payment array to
 * QueryPayPacker to build the eb.biz.005.1 request and to QueryPayParser to update payment states
 * from the reply.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.singlePay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

public class SingleQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        // One payment per query, matching the single-payment batches of SinglePayImpl and the
        // one-record totals that QueryPayPacker writes.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return new QueryPayPacker().packQueryPay(bankPayRequest.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        new QueryPayParser().parseQueryPay(bankPayRequest.getPaymentInfoAsArray(), rspStr);
        // Parsing changes the payments in place, so the response simply returns the request's own
        // payments.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        return "eb.biz.005.1";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("查询普通付款", "SingleQueryPayImpl_0", "ebg-aqap-banks-adbc-dc");
    }
}
