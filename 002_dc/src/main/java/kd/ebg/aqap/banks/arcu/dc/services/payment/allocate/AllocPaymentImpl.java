/*
 * Sends one allocation transfer (biz code B2EGroupSingleDown) and writes the bank's reply back
 * onto that payment. pack takes the first payment of the request, builds the single-payment body
 * through CommonPacker and turns it into XML in the request charset. parse hands the response XML
 * to CommonParser for that same payment. Later status checks go through MainQryPaymentImpl, and
 * the connection uses the URI from ARCU_DC_Packer.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment.allocate;

import java.util.List;

import kd.ebg.aqap.banks.arcu.dc.services.payment.MainQryPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.common.CommonPacker;
import kd.ebg.aqap.banks.arcu.dc.services.payment.common.CommonParser;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class AllocPaymentImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        // A batch size of 1 fits pack and parse, which read only index 0 of the payment list and
        // ignore any further entries.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return MainQryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest data) {
        List<PaymentInfo> paymentInfos = data.getPaymentInfos();
        // The payment's bank batch sequence id serves as the request serial.
        PaymentInfo payment = paymentInfos.get(0);
        String bizCode = "B2EGroupSingleDown";
        Element commonBody = CommonPacker.getCommonBody(bizCode, payment.getBankBatchSeqId(), payment);
        // The XML is written with no indentation or line separators, in the charset of the current
        // request context.
        String xml = JDomUtils.root2StringNoIndentLineNoSeparator(commonBody, RequestContextUtils.getCharset());
        return xml;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest data, String resXml) {
        List<PaymentInfo> paymentInfos = data.getPaymentInfos();
        PaymentInfo payment = paymentInfos.get(0);
        // The parsed bank result is written onto the request's single payment.
        CommonParser.parserCommonInfo(payment, resXml);
        // The response wraps the whole request list, so the caller gets back the same payment
        // object that CommonParser updated.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Must stay equal to the bizCode literal in pack, so the reported code and the sent
        // transaction agree.
        return "B2EGroupSingleDown";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Always false, so this class never claims a payment through match.
        return false;
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory connectionFactory = ConnectionFactory.getInstanceAutoInit();
        connectionFactory.setUri(ARCU_DC_Packer.getURI(true));
        // configFactory from AbstractPayImpl runs after the URI is set, on the same instance that
        // is returned.
        configFactory(connectionFactory);
        return connectionFactory;
    }
}
