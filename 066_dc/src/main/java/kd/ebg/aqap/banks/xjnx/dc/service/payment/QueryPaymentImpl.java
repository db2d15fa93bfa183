/*
 * Queries the bank for the status of one submitted payment. pack builds a form body keyed by the
 * payment's bank detail sequence id, and configFactory points the connection at the status
 * endpoint. parse writes the resulting state back onto the request's payment objects. Both payment
 * implementations name this class as their default query.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.payment;

import java.util.List;

import kd.ebg.aqap.banks.xjnx.dc.service.util.XJNXTransforQueryPacker;
import kd.ebg.aqap.banks.xjnx.dc.service.util.XJNXTransforQueryParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public class QueryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        // One payment per request, which matches the packer reading only index 0.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] infos = bankPayRequest.getPaymentInfoAsArray();
        // The request holds the single payment this call queries.
        return XJNXTransforQueryPacker.packQueryPay(infos);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        // parseQueryPay sets the state on these same payment objects in place, so the response
        // wraps the updated list.
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        XJNXTransforQueryParser.parseQueryPay(paymentInfos,rspStr);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The status endpoint is the configured bank base URI plus /YQpayStatusAction, and the
        // form content type matches the key=value& body built by the packer.
        String uri = RequestContextUtils.getBankParameterValue("xjnx_uri");
        uri += "/YQpayStatusAction";
        factory.setUri(uri);
        factory.setHttpHeader("Content-Type","application/x-www-form-urlencoded");
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "YQpayStatusAction";
    }

    @Override
    public String getBizDesc() {
        return null;
    }
}
