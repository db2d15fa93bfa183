/*
 * Queries the status of a cross-bank payment, one payment per request. QueryPayPacker builds a
 * CBE010 query that refers to the serial number PayPacker sent with the payment. The query goes to
 * the same endpoint and content type as PayImpl. QueryPayParser from the inner package updates the
 * PaymentInfo objects in place. The business code and description both come from
 * StatusEnum.QUERY_PAY_INFO.
 */
package kd.ebg.aqap.banks.hrb.dc.service.payment.outer;

import java.util.List;

import kd.ebg.aqap.banks.hrb.dc.service.payment.inner.QueryPayParser;
import kd.ebg.aqap.banks.hrb.dc.util.StatusEnum;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 跨行转账异步查询
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        // 逐笔请求
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return new QueryPayPacker().packQueryPay(bankPayRequest.getPaymentInfos());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The parser writes states onto these same objects, which are then wrapped unchanged in
        // the response.
        new QueryPayParser().parseQueryPay(paymentInfos, responseStr);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return StatusEnum.QUERY_PAY_INFO.getCode();
    }

    @Override
    public String getBizDesc() {
        return StatusEnum.QUERY_PAY_INFO.getMsg();
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The URI and header mirror PayImpl, so payment and query reach the same bank path with
        // the same charset.
        super.configFactory(factory);
        factory.setUri("/corplink/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml;charset=" + RequestContextUtils.getCharset());
    }

}
