/*
 * Sends one same-bank transfer to the bank over HTTP and records the bank's answer on the payment.
 * doBiz drives the flow: TransferSameBankPacker builds the XML request, the connection posts it to
 * the Forward.do path, and TransferSameBankParser reads the reply and sets the payment state on
 * the array entries in place. The batch size of one matches the packer, which refuses more than
 * one payment. QueryPayImpl is named as the query class for payments sent this way.
 */
package kd.ebg.aqap.banks.gyb.dc.payment.samebank;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gyb.dc.payment.QueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;

public class TransferSameBankImpl extends AbstractPayImpl implements IPay {

    /**
     * Any failure from packing through parsing is wrapped by EBExceiptionUtil into a service
     * exception, so no response is returned on error. On success the response is built from the
     * request's payment list after the parser has set states on the array entries.
     */
    @Override
    public EBBankPayResponse doBiz(BankPayRequest request) {
        final PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        try {
            String rsqt = packPay(paymentInfos);
            String s = "/New_B2E/Forward.do?SIGDATA=1&";
            // The query string appends the configured bank parameter userCif, under the name
            // userPassword, after the fixed SIGDATA=1 field.
            s = s + "userPassword=" + RequestContextUtils.getParameter().getBankParameter("userCif");
            ConnectionFactory factory = getConnectionFactory();
            factory.setUri(s);
            factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
            IConnection conn = getConnection(factory);
            openConnection(conn);

            // request
            try (OutputStream os = getOutputStream(conn)) {
                send(os, rsqt);
                // The reply is read while the output stream's block is still open. Both streams
                // close on leaving, the input stream first.
                try (
                        InputStream is = getInputStream(conn)) {
                    String rsp = recv(is);
                    //解析响应报文
                    new TransferSameBankParser().parsePay(paymentInfos, rsp);
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }


    @Override
    public String pack(BankPayRequest bankPayRequest) {
        return null;
    }

    public String packPay(PaymentInfo[] paymentInfos) {
        String rsqt = new TransferSameBankPacker().packPay(paymentInfos);
        return rsqt;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String s) {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String getDeveloper() {
        return "dev_user";
    }

    @Override
    public String getBizCode() {
        // This is the same transaction code that the packer writes into the request head.
        return "B2eTransferInBank4UTF8";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "TransferSameBankImpl_0", "ebg-aqap-banks-gyb-dc",new Object[0]);
    }

    @Override
    public int getBatchSize() {
        // Each call carries one payment, since the packer rejects arrays longer than one.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }
}
