/*
 * Sends one aggregate payment to the bank and records only whether the bank accepted it. doBiz
 * packs the request, posts it as UTF-8 XML to the forwarding path and parses the reply in one
 * pass. A "0000" header marks the payment SUBMITED, never SUCCESS, so its final state is left to
 * the query class named by defaultQueryClass.
 */
package kd.ebg.aqap.banks.gyb.dc.payment.aggregate;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Packer;
import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class AggregatePayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // Each call handles one payment, and pack and parse read only the first element.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Names the query class paired with this payment type, the one that later resolves
        // SUBMITED payments.
        return QueryAggregatePayImpl.class;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        try {
            String rsqt = this.pack(request);
            String uri = "/New_B2E/Forward.do?SIGDATA=1&";
            uri += "userPassword=" + RequestContextUtils.getParameter().getBankParameter("userCif");
            ConnectionFactory factory = this.getConnectionFactory();
            factory.setUri(uri);
            factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
            IConnection conn = this.getConnection(factory);
            this.openConnection(conn);
            try (OutputStream os = this.getOutputStream(conn);) {
                this.send(os, rsqt);
                try (InputStream is = this.getInputStream(conn);) {
                    String rsp = this.recv(is);
                    // Returning from inside both try blocks still closes both streams, the input
                    // stream first.
                    return this.parse(request, rsp);
                }
            }

        } catch (Exception ex) {
            // Packing, I/O and parsing failures all become one service exception.
            throw EBExceiptionUtil.serviceException(ex);
        }
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element ebank_root = new Element("transaction");
        JDomUtils.addChild(ebank_root,
                GYB_Packer.buildHead(this.getBizCode(), paymentInfos[0].getBankDetailSeqID()));

        Element RequestBody = JDomUtils.addChild(ebank_root, "RequestBody");
        Element body = JDomUtils.addChild(RequestBody, "RequestRecord");

        JDomUtils.addChild(body, "AcctNo", paymentInfos[0].getAccNo());
        JDomUtils.addChild(body, "PayeeAcctNo", paymentInfos[0].getIncomeAccNo());
        JDomUtils.addChild(body, "PayeeAcctName", paymentInfos[0].getIncomeAccName());
        JDomUtils.addChild(body, "UnioBank", paymentInfos[0].getIncomeBankAddress());
        JDomUtils.addChild(body, "UnioNo", paymentInfos[0].getIncomeCnaps());
        // BigDecimal.toString keeps the amount's scale, so 100.50 is sent as "100.50".
        JDomUtils.addChild(body, "Amount", paymentInfos[0].getAmount().toString());
        JDomUtils.addChild(body, "Note", paymentInfos[0].getExplanation());

        return JDomUtils.root2String(ebank_root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {

        String encoding = RequestContextUtils.getCharset();
        // The reply is decoded with the request-context charset, the same one used to encode the
        // request.
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        BankResponse bodyRsp = GYB_Parser.parserCommonInfo(bank_root);
        String bankStatus = bodyRsp.getResponseCode();
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Only the header is inspected and the reply body is not read. A non-"0000" code gives
        // UNKNOWN rather than FAIL, and the bank's message is kept on the payment.
        if ("0000".equals(bodyRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", bankStatus, bodyRsp.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, bodyRsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "dev_two";
    }

    @Override
    public String getBizCode() {
        return "B2eAggregatePayment";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }
}
