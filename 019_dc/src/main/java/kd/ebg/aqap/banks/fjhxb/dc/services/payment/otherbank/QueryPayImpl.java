/*
 * Status query that follows PaymentImpl for cross-bank transfers. pack delegates to QueryPayPacker
 * and parse delegates to QueryPayParser, which writes states onto the request's own PaymentInfo
 * objects. parse then wraps that same list in the response.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services.payment.otherbank;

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
        // Batch size 1 matches the packer and parser, which only use the first PaymentInfo.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return QueryPayPacker.packQueryPay(bankPayRequest.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The parser mutates the PaymentInfo objects directly, so the response below returns the
        // updated list without copying it.
        QueryPayParser.parseQueryPay(paymentInfos, rspStr);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EOneTrsStateQry";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Same URI pattern as the transfer, but on the B2EOneTrsStateQry endpoint. The URI is set
        // before super.configFactory runs.
        String uri = "/eweb/B2EOneTrsStateQry.do?userPassword=" + RequestContextUtils.getBankParameterValue("userPassword") + "&SIGDATA=1";
        factory.setUri(uri);
        super.configFactory(factory);
    }
}
