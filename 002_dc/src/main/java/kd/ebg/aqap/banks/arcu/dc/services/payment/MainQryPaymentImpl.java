/*
 * Queries the result of a submitted payment batch with the B2ETransResultQry code. pack sends only
 * a common header built from the batch identifiers, and parse hands the reply to the shared
 * parser, which sets the payment states.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment;

import java.util.List;

import kd.ebg.aqap.banks.arcu.dc.services.payment.common.CommonQueryPayPacker;
import kd.ebg.aqap.banks.arcu.dc.services.payment.common.CommonQueryPayParser;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 安徽农信支付单提交后查询主报文
 */
public class MainQryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankPayRequest bankRequest) {
        List<PaymentInfo> paymentInfos = bankRequest.getPaymentInfos();
        // Only the first PaymentInfo is read, because its batch sequence id and request time
        // identify the whole batch; an empty list makes get(0) throw.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        Element root = CommonQueryPayPacker.getCommonHeader(paymentInfo.getBankBatchSeqId(), paymentInfo.getRequestTime());
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankRequest, String response) {
        List<PaymentInfo> paymentInfos = bankRequest.getPaymentInfos();
        // The parser works on the array form of the request's payments, and the method returns the
        // request's own list rather than anything the parser produces.
        CommonQueryPayParser.parserPaymentState(bankRequest.getPaymentInfoAsArray(), response);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2ETransResultQry";
    }

    @Override
    public String getBizDesc() {
        return null;
    }


    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory cf = ConnectionFactory.getInstanceAutoInit();
        cf.setUri(ARCU_DC_Packer.getURI());
        configFactory(cf);
        return cf;
    }
}
