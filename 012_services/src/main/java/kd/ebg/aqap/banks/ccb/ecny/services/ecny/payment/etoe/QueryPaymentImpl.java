/*
 * Handles the query side of the NWXM05 transfer and is named by that PaymentImpl's
 * defaultQueryClass. pack builds an NWXM06 request through QueryPayPacker. parse runs
 * QueryPayParser and returns a response made from the request's own payment list.
 */
package kd.ebg.aqap.banks.ccb.ecny.services.ecny.payment.etoe;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;

public class QueryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // A batch size of one fits QueryPayPacker, which reads only element 0 of the array.
        return 1;
    }

    @Override
    public String getDeveloper() {
        return "lee ";
    }

    @Override
    public String getBizCode() {
        return "NWXM06";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("NWXM06钱包流水交易状态查询。",
                "QueryPaymentImpl_0", "ebg-aqap-banks-ccb-ecny", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        return new QueryPayPacker().packQueryPay(request.getPaymentInfoAsArray());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        QueryPayParser parser = new QueryPayParser();
        // The parser's return value is not used, so only its side effects on the payments, or an
        // exception it throws, reach the caller.
        parser.parseQueryPay(request.getPaymentInfoAsArray(), responseStr);
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
