/*
 * Asks the bank for the outcome of an aggregate payment sent by AggregatePayImpl and maps the
 * reply onto payment states. doBiz packs a query holding the original bank detail sequence ID,
 * posts it as UTF-8 XML to the forwarding path and parses the reply in the same call. Unlike
 * QueryPayParser, no reply here marks a payment FAIL; the outcomes are SUCCESS, SUBMITED or
 * UNKNOWN.
 */
package kd.ebg.aqap.banks.gyb.dc.payment.aggregate;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Packer;
import kd.ebg.aqap.banks.gyb.dc.helper.GYB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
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
import kd.ebg.egf.common.utils.Sequence;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryAggregatePayImpl extends AbstractQueryPayImpl implements IQueryPay {


    @Override
    public int getBatchSize() {
        // Each query covers one payment, and pack reads only the first element, so an empty
        // request fails with an index error.
        return 1;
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
            IConnection conn = getConnection(factory);
            this.openConnection(conn);
            try (OutputStream os = getOutputStream(conn);) {
                this.send(os, rsqt);
                try (InputStream is = getInputStream(conn);) {
                    String rsp = this.recv(is);
                    // Returning inside both try blocks still closes the input stream and then the
                    // output stream.
                    return this.parse(request, rsp);
                }
            }

        } catch (Exception ex) {
            // Packing, I/O and parsing failures are all rethrown as one service exception.
            throw EBExceiptionUtil.serviceException(ex);
        }
    }


    @Override
    public String pack(BankPayRequest bankPayRequest) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element ebank_root = new Element("transaction");
        //报文头
        JDomUtils.addChild(ebank_root,
                GYB_Packer.buildHead(this.getBizCode(), Sequence.genSequence()));
        //报文体
        Element RequestBody = new Element("RequestBody");
        Element body = JDomUtils.addChild(RequestBody, "RequestRecord");

        // This is the value AggregatePayImpl used as its header sequence, which ties the query to
        // that earlier request.
        JDomUtils.addChild(body, "OriginalBatchID", paymentInfos[0].getBankDetailSeqID());

        // The body is added after the header so the header comes first in the output.
        JDomUtils.addChild(ebank_root, RequestBody);
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(ebank_root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        Element RespondBody = bank_root.getChild("RespondBody");
        // The body is read before the header code is checked, so a reply without RespondBody or
        // RespondRecord fails with a null pointer whatever the code.
        Element body = RespondBody.getChild("RespondRecord");
        BankResponse headRsp = GYB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        String bodyStauts = body.getChildTextTrim("TransStatus");
        String TransMsg = body.getChildTextTrim("TransMsg");
        // With header "0000", TransStatus "0" gives SUCCESS, "9" or "Z" keeps the payment
        // SUBMITED, and any other value, including a missing one, gives UNKNOWN. In each of these
        // cases the body's TransMsg is kept as the message.
        if ("0000".equals(bankStatus)) {
            if ("0".equals(bodyStauts)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "", bankStatus, TransMsg);
            } else if ("9".equals(bodyStauts) || "Z".equals(bodyStauts)) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", bankStatus, TransMsg);
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, TransMsg);
            }
        } else {
            // When the header code is not "0000", the payment is marked UNKNOWN and the header
            // message is kept instead of TransMsg.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "dev_two";
    }

    @Override
    public String getBizCode() {
        return "B2eQryAgrgtePayResult4UTF8";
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
