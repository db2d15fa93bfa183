/*
 * Sends one NCB payment per request to the client servlet URI, packing with PayPacker and parsing
 * with PayParser; the platform then checks the outcome through QueryPayImpl.
 */
package kd.ebg.aqap.banks.ncb.dc.payment.samebank;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * Single payment (business code 0100), one payment per request as the packer and parser take it;
 * its result is queried by QueryPayImpl.
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/i2sc-client/ClientServlet/client.do");
    }

    public int getBatchSize() {
        // Batches of one: each request carries a single payment, which the tests show the bank
        // identifies by its batch sequence sent as EntReqSeqNo.
        return 1;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    public String pack(BankPayRequest bankPayRequest) {
        return new PayPacker().packPay(bankPayRequest.getPaymentInfoAsArray());
    }

    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String s) {
        // The parser's return value is not kept; the response is built from the request's own
        // payment infos, so any state the parser records must be set on those objects.
        new PayParser().parsePay(bankPayRequest.getPaymentInfoAsArray(), s);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    public String getDeveloper() {
        return "dev";
    }

    public String getBizCode() {
        return "0100";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("单笔付款", "PayImpl_0", "ebg-aqap-banks-ncb-dc", new Object[0]);
    }
}
