/*
 * Plugs the single-payment status query into AbstractQueryPayImpl. configFactory sets the servlet
 * path, and pack hands the request's payments to QueryPayPacker. parse hands the reply to
 * QueryPayParser, which writes states onto the payment objects, then wraps the request's payment
 * list in an EBBankPayResponse. getBatchSize returns 1, which matches a packer and parser that
 * read only index 0.
 */
package kd.ebg.aqap.banks.ncb.dc.payment.samebank;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    public QueryPayImpl() {
    }

    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/i2sc-client/ClientServlet/client.do");
    }

    public int getBatchSize() {
        return 1;
    }

    public String pack(BankPayRequest bankPayRequest) {
        return (new QueryPayPacker()).packQueryPay(bankPayRequest.getPaymentInfoAsArray());
    }

    /**
     * A service exception thrown by the parser propagates out of this method, so no response is
     * built in that case.
     */
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String s) {
        (new QueryPayParser()).parseQueryPay(bankPayRequest.getPaymentInfoAsArray(), s);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        // This matches the code that QueryPayPacker passes to Packer.buildHead.
        return "0004";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("查询付款结果", "QueryPayImpl_0", "ebg-aqap-banks-ncb-dc", new Object[0]);
    }
}
