/*
 * Builds and reads the bank's single in-bank transfer message for one payment at a time. pack
 * takes the first PaymentInfo, has CommonPacker build the shared message from the transfer code,
 * the batch sequence id and the payment, adds a SysFlag of 0 to its Body, and turns it into one
 * unindented string in the request charset. parse passes the response text to CommonParser
 * together with that same PaymentInfo and returns the original list wrapped in an
 * EBBankPayResponse. Result queries go through MainQryPaymentImpl, and connections use the request
 * URI with the signature flag on.
 */
package kd.ebg.aqap.banks.arcu.dc.services.payment.sbank;

import java.util.List;

import kd.ebg.aqap.banks.arcu.dc.services.payment.MainQryPaymentImpl;
import kd.ebg.aqap.banks.arcu.dc.services.payment.common.CommonPacker;
import kd.ebg.aqap.banks.arcu.dc.services.payment.common.CommonParser;
import kd.ebg.aqap.banks.arcu.dc.services.utils.ARCU_DC_Packer;
import kd.ebg.aqap.banks.arcu.dc.services.utils.Constant;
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

public class SbankPaymentImpl extends AbstractPayImpl implements IPay
{
    @Override
    public int getBatchSize()
    {
        // One payment per request, which is why pack and parse only read index 0.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass()
    {
        return MainQryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest)
    {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Only the first entry is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        Element root = CommonPacker.getCommonBody(Constant.TRANSFER_PAY_CODE, paymentInfo.getBankBatchSeqId(), paymentInfo);
        Element body = JDomUtils.getChildElement(root, "Body");
        // 系统标志
        JDomUtils.addChild(body, "SysFlag", "0");
        // The whole message is written with no indentation or line separators, encoded in the
        // charset of the current request.
        return JDomUtils.root2StringNoIndentLineNoSeparator(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response)
    {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);
        // The parser's return value is not used; the response wraps the same list that holds this
        // paymentInfo.
        CommonParser.parserCommonInfo(paymentInfo, response);
        return new EBBankPayResponse(paymentInfos);

    }

    @Override
    public String getDeveloper()
    {
        return null;
    }

    @Override
    public String getBizCode()
    {
        return Constant.TRANSFER_PAY_CODE;
    }

    @Override
    public String getBizDesc()
    {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo)
    {
        return false;
    }

    public ConnectionFactory getConnectionFactory()
    {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        // Passing true makes getURI add SIGDATA=1 to the query string, marking requests on this
        // connection for signing.
        factory.setUri(ARCU_DC_Packer.getURI(true));
        configFactory(factory);
        return factory;
    }

}
