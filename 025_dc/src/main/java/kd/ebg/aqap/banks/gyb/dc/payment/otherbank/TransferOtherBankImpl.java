/*
 * Sends one cross-bank transfer as an XML transaction and sets the payment's state from the
 * response head alone. The request body carries payer account, amount and note, along with the
 * payee's name, account, bank name and CNAPS code. The head's batch ID is the payment's detail
 * sequence ID. The body of the reply is never read, so the outcome rests on the later query named
 * by defaultQueryClass.
 */
package kd.ebg.aqap.banks.gyb.dc.payment.otherbank;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Packer;
import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Parser;
import kd.ebg.aqap.banks.gyb.dc.payment.QueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Cross-bank transfer (B2eTransferOutBank4UTF8), one payment per request; the bank's acceptance only
 * submits it, and the transfer result query settles it.
 */
public class TransferOtherBankImpl extends AbstractPayImpl implements IPay {

    @Override
    public void configFactory(ConnectionFactory factory) {
        // SIGDATA=1 and the userCif bank parameter, sent as userPassword, go in the query string.
        // The URI and the UTF-8 XML content type are set before the shared setup in super runs.
        String uri = "/New_B2E/Forward.do?SIGDATA=1&";
        uri += "userPassword=" + RequestContextUtils.getParameter().getBankParameter("userCif");
        factory.setUri(uri);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
        super.configFactory(factory);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Only the first payment is read; getBatchSize returning 1 keeps each request to one
        // payment.
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element ebank_root = new Element("transaction");
        // The batch ID in this head is the detail sequence ID, the same value the super online
        // banking query later sends as OriginalBatchID.
        JDomUtils.addChild(ebank_root, GYB_Packer.buildHead(getBizCode(), paymentInfos[0].getBankDetailSeqID()));

        Element RequestBody = JDomUtils.addChild(ebank_root, "RequestBody");
        Element body = JDomUtils.addChild(RequestBody, "RequestRecord");
        JDomUtils.addChild(body, "AcctNo", paymentInfos[0].getAccNo());
        // BigDecimal.toString keeps the scale, so 12.30 goes out as 12.30. A null amount would
        // throw here.
        JDomUtils.addChild(body, "Amount", paymentInfos[0].getAmount().toString());
        JDomUtils.addChild(body, "Note", paymentInfos[0].getExplanation());
        JDomUtils.addChild(body, "PayeeAcctName", paymentInfos[0].getIncomeAccName());
        JDomUtils.addChild(body, "PayeeAcctNo", paymentInfos[0].getIncomeAccNo());
        JDomUtils.addChild(body, "UnioBank", paymentInfos[0].getIncomeBankName());
        JDomUtils.addChild(body, "UnioNo", paymentInfos[0].getIncomeCnaps());
        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        // Any head code other than 0000, a failure code included, leaves every payment UNKNOWN
        // rather than FAIL, with the bank's code and message recorded.
        Element bank_root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse headRsp = GYB_Parser.parserCommonInfo(bank_root);
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        if ("0000".equals(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", headRsp.getResponseCode(), headRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", headRsp.getResponseCode(), headRsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The super online banking subclass replaces this query class but inherits the packing and
        // the biz code.
        return QueryPayImpl.class;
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
        return "B2eTransferOutBank4UTF8";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("跨行转账", "TransferOtherBankImpl_0", "ebg-aqap-banks-gyb-dc", new Object[0]);
    }
}
