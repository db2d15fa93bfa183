/*
 * Sends text to a separate signing server and returns its reply, which the payment packers use as
 * signData. One shared instance, built in a static block, makes the call using connection helpers
 * inherited from AbstractImpl. Each call builds its own ConnectionFactory and headers, so no
 * request state is kept on the instance between calls.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.log.EBGLogger;

public class SignUtils extends AbstractImpl {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignUtils.class);

    /**
     * A single shared SignUtils instance is created once, when the class loads.
     */
    private static SignUtils instance;

    static {
        instance = new SignUtils();
    }

    public static SignUtils getInstance() {
        return instance;
    }

    /**
     * 提交签名报文并接收签名服务器返回的签名结果
     */
    public String sendAndRecvMsg(String rqstStr) {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        factory.setUri("/servlet/ABC95599.Trans");
        String encoding = RequestContextUtils.getCharset();

        String length;
        try {
            // Content-Length counts bytes in the request charset, not characters; under UTF-8, for
            // example, two Chinese characters give 6.
            length = Integer.toString(rqstStr.getBytes(encoding).length);
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e.getMessage(), e);
        }
        String Certificate_SN = RequestContextUtils.getBankParameterValue("certificateSN");
        factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
        factory.setHttpHeader("Content-Length", length);
        factory.setHttpHeader("Certificate-SN", Certificate_SN);
        IConnection signConnection = factory.createSignConnection();

        //签名
        String rspStr = "";
        // In unit-test mode no connection is opened and the empty string is returned as the
        // signature.
        if (!EBContext.getContext().isUnitTest()) {
            try {
                openConnection(signConnection);
                // sendClient
                try (OutputStream os = getOutputStream(signConnection)) {
                    send(os, rqstStr);
                    // recv
                    try (InputStream is = getInputStream(signConnection)) {
                        rspStr = recv(is);
                        closeOutputStreamQuietly(os);
                        closeInputStreamQuietly(is);
                    }
                }
            } catch (Exception e) {
                // Any failure while opening, sending or receiving becomes a service exception, so
                // the calling pack fails rather than sending a request without a signature.
                throw EBExceiptionUtil.serviceException(e);
            }
        }
        return rspStr;
    }
}
