/*
 * Sends one cross-bank payment per request: match accepts only payments whose is2SameBank is
 * false, pack hands the payment list to PayPacker, and configFactory points the connection at the
 * bank's /corplink/httpAccess path with an XML content type. parse hands the bank's reply to
 * PayParser, which writes the resulting state onto the same PaymentInfo objects. QueryPayImpl is
 * named as the class that follows up on a payment's status, and it refers back to the serial
 * number this request sends.
 */
package kd.ebg.aqap.banks.hrb.dc.service.payment.outer;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

/**
 * 跨行逐笔付款
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    /**
     * PayPacker reads only the first PaymentInfo of the list, so a batch size above 1 would
     * silently leave the other payments out of the request.
     */
    @Override
    public int getBatchSize() {
        return 1;
    }

    /**
     * Payments to the same bank return false here and are not handled by this class.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return !paymentInfo.is2SameBank();
    }

    /**
     * QueryPayImpl queries by the bank batch sequence ID that PayPacker sends as serialNo, so the
     * two must keep using the same field.
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PayPacker payPacker = new PayPacker();
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        return payPacker.packPay(paymentInfos);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/corplink/httpAccess");
        // The charset in the header comes from the same request context that PayPacker uses to
        // serialize the XML, so the declared and actual encodings match.
        factory.setHttpHeader("Content-Type", "text/xml;charset=" + RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rsp) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PayParser payParser = new PayParser();
        // parsePay sets states directly on the PaymentInfo objects, so the response simply wraps
        // the same list.
        payParser.parsePay(paymentInfos, rsp);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "xs";
    }

    @Override
    public String getBizCode() {
        // The same code is written into the request's bsnCode and into queryBsnCode in
        // QueryPayPacker.
        return "CBE004";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "PayImpl_11", "ebg-aqap-banks-hrb-dc", new Object[0]);
    }
}
