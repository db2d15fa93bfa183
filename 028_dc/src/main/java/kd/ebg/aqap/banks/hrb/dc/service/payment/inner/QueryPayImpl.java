/*
 * Queries the status of a same-bank payment. Building the request is left to QueryPayPacker and
 * reading the reply to QueryPayParser. The parser sets state on the same PaymentInfo objects that
 * are then wrapped in the response. The endpoint and content type match PayImpl.
 */
package kd.ebg.aqap.banks.hrb.dc.service.payment.inner;

import java.util.List;

import kd.ebg.aqap.banks.hrb.dc.util.StatusEnum;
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
        // QueryPayPacker reads only the first payment, so each query covers one payment.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return new QueryPayPacker().packQueryPay(bankPayRequest.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The parser changes the states on the request's own list, so the response below carries
        // the updated payments.
        new QueryPayParser().parseQueryPay(paymentInfos, responseStr);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // The code and the description both come from StatusEnum.QUERY_PAY_INFO.
        return StatusEnum.QUERY_PAY_INFO.getCode();
    }

    @Override
    public String getBizDesc() {
        return StatusEnum.QUERY_PAY_INFO.getMsg();
    }
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/corplink/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml;charset=" + RequestContextUtils.getCharset());
    }
}
