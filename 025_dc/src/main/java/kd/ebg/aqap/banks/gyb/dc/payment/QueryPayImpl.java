/*
 * Asks the bank for the outcome of an earlier transfer, one payment per call since getBatchSize is
 * 1. doBiz builds the request with QueryPayPacker and posts it as UTF-8 XML to the bank's
 * forwarding path. It hands the reply to QueryPayParser, which writes the payment states onto the
 * payment objects. The pack and parse hooks return null and are bypassed.
 */
package kd.ebg.aqap.banks.gyb.dc.payment;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;

public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {


    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        try {
            String rqstStr = new QueryPayPacker().packQueryPay(paymentInfos);

            String uri = "/New_B2E/Forward.do?SIGDATA=1&";
            uri += "userPassword=" + RequestContextUtils.getParameter().getBankParameter("userCif");
            ConnectionFactory factory = this.getConnectionFactory();
            factory.setUri(uri);
            factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");

            // The response is read and parsed inside the output try block, so the output stream
            // stays open until parsing ends and is closed after the input stream.
            IConnection conn = getConnection(factory);
            this.openConnection(conn);
            try (OutputStream os = getOutputStream(conn);) {
                this.send(os, rqstStr);
                try (InputStream is = getInputStream(conn);) {
                    String rspStr = this.recv(is);
                    new QueryPayParser().parseQueryPay(paymentInfos, rspStr);
                }
            }
        } catch (Exception ex) {
            // Any failure, whether in packing, network I/O or parsing, surfaces as one service
            // exception wrapping the cause.
            throw EBExceiptionUtil.serviceException(ex);
        }
        // The response wraps the request's payment list, and its states are whatever the parser
        // set on the payments.
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return null;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "dev_one";
    }

    @Override
    public String getBizCode() {
        return "B2eQueryTransferResult4UTF8";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询转账结果", "QueryPayImpl_0",
                "ebg-aqap-banks-gyb-dc", new Object[0]);
    }

}
