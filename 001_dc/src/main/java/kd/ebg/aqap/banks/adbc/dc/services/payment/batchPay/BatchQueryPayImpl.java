/*
 * Queries the outcome of an earlier batch transfer as bank message eb.biz.005.1, using
 * QueryPayPacker to build the request and QueryPayParser to set each payment's state from the
 * reply. parse returns the request's own payment list, because the parser updates those objects in
 * place.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

public class BatchQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 50;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return new QueryPayPacker()
                .packQueryPay(bankPayRequest.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        new QueryPayParser()
                .parseQueryPay(bankPayRequest.getPaymentInfoAsArray(), rspStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "ht";
    }

    @Override
    public String getBizCode() {
        return "eb.biz.005.1";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询批量支付结果"
                , "BatchQueryPayImpl_0", "ebg-aqap-banks-adbc-dc", new Object[0]);
    }
}
