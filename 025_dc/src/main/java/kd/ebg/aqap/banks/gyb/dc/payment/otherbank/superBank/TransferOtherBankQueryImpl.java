/*
 * Asks for the result of one transfer by putting the transfer's detail sequence ID in
 * OriginalBatchID, under a head with a newly generated sequence ID of its own. The reply goes to
 * the shared transfer query parser, and the response is then built from the request's own payment
 * list. The connection setup matches the transfer's: the forward URI with SIGDATA=1, the userCif
 * parameter as userPassword, and a UTF-8 XML content type.
 */
package kd.ebg.aqap.banks.gyb.dc.payment.otherbank.superBank;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Packer;
import kd.ebg.aqap.banks.gyb.dc.payment.QueryPayParser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Result of a super online banking transfer, asked by the sequence ID its request head carried; the
 * reply's TransStatus reads as in the transfer result query.
 */
public class TransferOtherBankQueryImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public void configFactory(ConnectionFactory factory) {
        String uri = "/New_B2E/Forward.do?SIGDATA=1&";
        uri += "userPassword=" + RequestContextUtils.getParameter().getBankParameter("userCif");
        factory.setUri(uri);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
        super.configFactory(factory);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element ebank_root = new Element("transaction");
        // A fresh sequence identifies the query itself, while the payment's own ID goes into the
        // body.
        JDomUtils.addChild(ebank_root, GYB_Packer.buildHead(getBizCode(), Sequence.genSequence()));
        Element RequestBody = JDomUtils.addChild(ebank_root, "RequestBody");
        Element body = JDomUtils.addChild(RequestBody, "RequestRecord");
        JDomUtils.addChild(body, "OriginalBatchID", paymentInfos[0].getBankDetailSeqID());
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        // States come from the shared parser alone; this method does no separate handling of the
        // head code.
        new QueryPayParser().parseQueryPay(bankPayRequest.getPaymentInfoAsArray(), rspStr);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public int getBatchSize() {
        // A batch size of 1 means pack only reads the first payment.
        return 1;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Answers false for every payment.
        return false;
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        return "B2eQuerySuperBankTransferResult4UTF8";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询超级网银转账结果", "TransferOtherBankQueryImpl_0", "ebg-aqap-banks-gyb-dc", new Object[0]);
    }
}
