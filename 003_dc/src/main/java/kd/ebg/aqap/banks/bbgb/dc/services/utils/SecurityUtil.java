/*
 * Calls an external security service over HTTP to sign a request, wrap it in a digital envelope,
 * or open an envelope, and returns the value the service sends back. Each of the three operations
 * sets the same servlet URI, a Content-Type naming the operation and a certificate serial number
 * header, then passes the request through sendAndRecvMsg. The reply is parsed as XML in the
 * request charset: a head/result of "0" means success and the wanted text is read from one child
 * of body, while any other result raises a service exception. Certificate numbers, host, port and
 * timeout come from bank parameters of the current request context.
 */
package kd.ebg.aqap.banks.bbgb.dc.services.utils;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bbgb.dc.BBGBMetaDataImpl;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.impl.AbstractImpl;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SecurityUtil extends AbstractImpl {

    /**
     * Shared instance returned by getInstance; each operation reads its settings from the request
     * context at call time.
     */
    private static SecurityUtil instance = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return instance;
    }

    /**
     * 获取签名
     * @param request 请求串
     */
    public String getSign(String request) {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        factory.setUri("/servlet/ABC95599.Trans");
        factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
        factory.setHttpHeader("Certificate-SN", RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.customSN));
        // Signing uses the inherited getSignConnection, unlike enveloping and decryption, which
        // connect to the host from the ip parameter on the ciperPort port with the timeout
        // parameter.
        IConnection connection = getSignConnection(factory);
        String response = this.sendAndRecvMsg(request, connection);
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        String result = JDomUtils.getChildText(head, "result");
        // Any result other than "0" throws with the localized signing-failure message before the
        // body is read.
        if (!"0".equalsIgnoreCase(result)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败", "SecurityUtil_0", "ebg-aqap-banks-bbgb-dc", new Object[0]));
        }
        Element body = root.getChild("body");
        // The signature is the text of body/sign.
        String sign = JDomUtils.getChildText(body, "sign");
        return sign;
    }

    /**
     * 加密
     * @param request 请求串
     */
    public String getEncry(String request) {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        factory.setUri("/servlet/ABC95599.Trans");
        factory.setHttpHeader("Content-Type", "INFOSEC_ENC_ENVELOPE/1.0");
        // Enveloping sends the bank public certificate serial number under CertSN, while
        // decryption sends the customer certificate serial number under the same header name.
        factory.setHttpHeader("CertSN", RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.bankPublicSN));

        // The ip, port and timeout values are passed as the raw parameter strings.
        IConnection connection = getAppointHttpConnection(factory,
            RequestContextUtils.getBankParameterValue("ip"),
            RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.ciperPort),
            RequestContextUtils.getBankParameterValue("timeout"));
        String response = this.sendAndRecvMsg(request, connection);
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        String result = JDomUtils.getChildText(head, "result");
        if (!"0".equalsIgnoreCase(result)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("加数字信封失败。", "SecurityUtil_1", "ebg-aqap-banks-bbgb-dc", new Object[0]));
        }
        Element body = root.getChild("body");
        // The enveloped data comes back in body/data.
        String enc = JDomUtils.getChildText(body, "data");
        return enc;
    }

    /**
     * 解密
     */
    public String getDecry(String request) {
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        factory.setUri("/servlet/ABC95599.Trans");
        factory.setHttpHeader("Content-Type", "INFOSEC_DEC_ENVELOPE/1.0");
        // Opening the envelope uses the customer certificate number, the same one that signing
        // sends as Certificate-SN.
        factory.setHttpHeader("CertSN", RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.customSN));

        IConnection connection = getAppointHttpConnection(factory,
            RequestContextUtils.getBankParameterValue("ip"),
            RequestContextUtils.getBankParameterValue(BBGBMetaDataImpl.ciperPort),
            RequestContextUtils.getBankParameterValue("timeout"));
        String response = this.sendAndRecvMsg(request, connection);
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        String result = JDomUtils.getChildText(head, "result");
        if (!"0".equalsIgnoreCase(result)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解数字信封失败。", "SecurityUtil_2", "ebg-aqap-banks-bbgb-dc", new Object[0]));
        }
        Element body = root.getChild("body");
        // The decrypted text is read from body/sic, not from data as in getEncry.
        String dec = JDomUtils.getChildText(body, "sic");
        return dec;
    }

    /**
     * Opens the connection, writes the request, then reads the reply from the input stream while
     * the output stream is still open.
     */
    public String sendAndRecvMsg(String rqstStr, IConnection connection) {
        String rspStr = "";
        // In a unit-test context no connection is made and the empty string is returned, so
        // callers that parse the reply receive empty input.
        if (!EBContext.getContext().isUnitTest()) {
            try {
                this.openConnection(connection);
                // try-with-resources also closes both streams if send or recv throws before the
                // quiet closes run.
                try (OutputStream os = this.getOutputStream(connection)) {
                    this.send(os, rqstStr);
                    try (InputStream is = this.getInputStream(connection)) {
                        rspStr = this.recv(is);
                        this.closeOutputStreamQuietly(os);
                        this.closeInputStreamQuietly(is);
                    }
                }
            } catch (Exception e) {
                // Any failure while opening, sending or receiving is rethrown as a service
                // exception that wraps the cause.
                throw EBExceiptionUtil.serviceException(e);
            }
        }
        return rspStr;
    }
}
