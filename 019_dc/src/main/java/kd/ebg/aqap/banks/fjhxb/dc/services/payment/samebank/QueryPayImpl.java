/*
 * Queries the state of one same-bank transfer through the B2EOneTrsStateQry endpoint.
 * QueryPayPacker builds the request from the payment list, and QueryPayParser reads the reply
 * against that same list, which is then wrapped as the response.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.payment.samebank;

import java.util.List;

import kd.ebg.aqap.banks.fjhxb.dc.services.payment.QueryPayPacker;
import kd.ebg.aqap.banks.fjhxb.dc.services.payment.QueryPayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        // Each query carries one payment, matching the batch size of PaymentImpl.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return QueryPayPacker.packQueryPay(bankPayRequest.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The parser returns nothing, so any result reaches the caller only through the
        // PaymentInfo objects passed in.
        QueryPayParser.parseQueryPay(paymentInfos, responseStr);
        return new EBBankPayResponse(paymentInfos);
    }

    public String getDeveloper() {
        return null;
    }


    public String getBizCode() {
        return "B2EOneTrsStateQry";
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI is built the same way as the payment endpoint's, using the userPassword bank
        // parameter and SIGDATA=1.
        String uri = "/eweb/B2EOneTrsStateQry.do?userPassword=" + RequestContextUtils.getBankParameterValue("userPassword") + "&SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);
    }
}
