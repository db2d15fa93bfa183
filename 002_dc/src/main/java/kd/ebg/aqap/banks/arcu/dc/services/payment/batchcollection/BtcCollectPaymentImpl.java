/*
 * Builds one batch collection request (B2EGroupBatchUp), in which a single receiving account draws
 * money from many paying accounts, and applies the bank's reply to every entry. pack fills the
 * header fields (serial, request time, receiving account, currency, count and total) from the
 * first payment. It then adds one Map per payment with that entry's paying account, amount and
 * remark. parse gives the whole list to CommonParser, and status queries go through
 * MainQryPaymentImpl.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment.batchcollection;

import java.util.List;

import kd.ebg.aqap.banks.arcu.dc.services.payment.MainQryPaymentImpl;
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

public class BtcCollectPaymentImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        // Reports up to 100 entries per request; pack itself encodes every payment it is given.
        return 100;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return MainQryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest data) {
        List<PaymentInfo> paymentInfos = data.getPaymentInfos();
        PaymentInfo payment = paymentInfos.get(0);
        String bizCode = "B2EGroupBatchUp";
        // Serial and request time come only from the first payment, so all entries of one batch
        // are expected to share them.
        Element commonHeader = ARCU_DC_Packer.getCommonHeader(bizCode, payment.getBankBatchSeqId(),
                payment.getRequestTime());
        Element body = JDomUtils.addChild(commonHeader, "Body");
        // In a collection the payment's own account is the payee, while each entry's income
        // account is the payer, the reverse of BtcPaymentImpl.
        JDomUtils.addChild(body, "PayeeAcNo", payment.getAccNo());
        JDomUtils.addChild(body, "PayeeAcName", payment.getAccName());
        JDomUtils.addChild(body, "Currency", payment.getCurrency());
        // TotalCount is the number of entries, as in BtcPaymentImpl.
        JDomUtils.addChild(body, "TotalCount", paymentInfos.size() + "");
        // The header amount is the first payment's total, not a sum computed here; three entries
        // of 10.00 should carry a total of 30.00 on the first payment.
        JDomUtils.addChild(body, "Amount", payment.getTotalAmount().toString());
        Element listTag = JDomUtils.addChild(body, "List");
        for (int i = 0; i < paymentInfos.size(); i++) {
            Element mapTag = JDomUtils.addChild(listTag, "Map");
            // payment is reassigned here, which is safe for the header because all header fields
            // were read before the loop.
            payment = paymentInfos.get(i);
            JDomUtils.addChild(mapTag, "PayerAcNo", payment.getIncomeAccNo());
            JDomUtils.addChild(mapTag, "PayerAcName", payment.getIncomeAccName());
            // CollectionTyp and Percent are sent empty; each entry carries its own amount.
            JDomUtils.addChild(mapTag, "CollectionTyp", "");
            JDomUtils.addChild(mapTag, "Amount", payment.getAmount().toString());
            // Percent is added as an element with no text.
            JDomUtils.addChild(mapTag, "Percent");
            JDomUtils.addChild(mapTag, "Remark", payment.getExplanation());
        }
        String xml = JDomUtils.root2StringNoIndentLineNoSeparator(commonHeader, RequestContextUtils.getCharset());
        return xml;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest data, String resXml) {
        List<PaymentInfo> paymentInfos = data.getPaymentInfos();
        // Every payment of the batch receives the parsed result, as in BtcPaymentImpl.
        CommonParser.parserCommonInfo(paymentInfos, resXml);
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EGroupBatchUp";
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory connectionFactory = ConnectionFactory.getInstanceAutoInit();
        connectionFactory.setUri(ARCU_DC_Packer.getURI(true));
        configFactory(connectionFactory);
        // configFactory from AbstractPayImpl runs after the URI is set, on the returned instance.
        return connectionFactory;
    }
}
