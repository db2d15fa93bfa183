/*
 * Builds and sends one transfer between two accounts of the same bank, then reads whether the bank
 * accepted it. pack puts a Head from GDNXS_Packer and a Body of payer, payee, currency, amount and
 * remark under a Message root. packPayeeBank is an empty hook between payee name and currency
 * where a subclass can add payee-bank elements. parse reads respondCode through GDNXS_Parser and
 * the Body's Status, and sets only SUBMITED or UNKNOWN. The final outcome is left to
 * QrySamePayImpl, the class returned by defaultQueryClass.
 */
package kd.ebg.aqap.banks.gdnxs.dc.services.payment.same;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gdnxs.dc.services.utils.GDNXS_Packer;
import kd.ebg.aqap.banks.gdnxs.dc.services.utils.GDNXS_Parser;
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
 * 行内单笔转账（交易码B2EBankInnerTransfer），一笔一个请求，流水号为付款明细流水号。
 */
public class SamePaymentImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // pack and parse read only element 0 of the payment list, so a list of more than one would
        // send and update just its first payment.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QrySamePayImpl.class;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // The path is rebuilt on every call from getBizCode, with the userPassword bank parameter
        // and a fixed SIGDATA=0 appended as query parameters.
        factory.setUri("/eweb/" + getBizCode() + ".do?userPassword="
                + RequestContextUtils.getParameter().getBankParameter("userPassword") + "&SIGDATA=0");
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element root = new Element("Message");
        // SerialNo is the payment's detail serial number, which the result query later sends back
        // (the test expects it as OrgSerialNo D1) to find this transfer.
        JDomUtils.addChild(root, GDNXS_Packer.buildHead(getBizCode(), paymentInfo.getBankDetailSeqID()));
        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "PayerAcNo", paymentInfo.getAccNo());
        JDomUtils.addChild(body, "PayerAcName", paymentInfo.getAccName());
        JDomUtils.addChild(body, "PayeeAcNo", paymentInfo.getIncomeAccNo());
        JDomUtils.addChild(body, "PayeeAcName", paymentInfo.getIncomeAccName());
        // Called between PayeeAcName and Currency, so anything a subclass adds lands in that
        // position; here it adds nothing.
        packPayeeBank(body, paymentInfo);
        JDomUtils.addChild(body, "Currency", paymentInfo.getCurrency());
        // toPlainString never uses exponent form, e.g. a BigDecimal of 1E+3 is sent as "1000".
        JDomUtils.addChild(body, "Amount", paymentInfo.getAmount().toPlainString());
        JDomUtils.addChild(body, "Remark", paymentInfo.getExplanation());
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /** The payee's bank, which a transfer within the bank does not name. */
    protected void packPayeeBank(Element body, PaymentInfo paymentInfo) {
    }

    /**
     * Accepted (respondCode 000000, Status 0) is submitted; anything else is left unknown for the
     * result query to settle.
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        BankResponse bankResponse = GDNXS_Parser.parserCommonInfo(root);
        // Status is read even for an error reply, but it is only looked at once respondCode is
        // 000000.
        String status = JDomUtils.getChildText(JDomUtils.getChildElement(root, "Body"), "Status");
        // A non-success code gives UNKNOWN with that code as the bank status, e.g. respondCode E5
        // leaves the payment UNKNOWN with status E5.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
        } else if ("0".equals(status)) {
            // The only SUBMITED case is code 000000 with Status 0; here the recorded bank status
            // is the Status value, not the response code.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行已受理", "SamePaymentImpl_0", "ebg-aqap-banks-gdnxs-dc", new Object[0]), status, bankResponse.getResponseMessage());
        } else {
            // A success code with any other Status, e.g. 2, is UNKNOWN; a missing Status also
            // lands here, since "0".equals(null) is false.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, "", status, bankResponse.getResponseMessage());
        }
        // Wraps the request's own list, whose first payment was updated in place above.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "B2EBankInnerTransfer";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内单笔转账（交易码B2EBankInnerTransfer）", "SamePaymentImpl_1", "ebg-aqap-banks-gdnxs-dc", new Object[0]);
    }
}
