/*
 * Obtains a signature for a text by wrapping it in a "msg" XML envelope, sending that envelope
 * over the framework's signing connection and returning the signed_data field of the reply. sign
 * builds the envelope and reads the reply, while doSign only moves the text across the connection.
 */
package kd.ebg.aqap.banks.sfrcb.dc.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class SignUtil {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(SignUtil.class);

    /**
     * The header fields are fixed values. origin_data_len counts bytes of data in the request
     * charset, so ASCII "ab|cd" gives 5 while multibyte characters count more than once. The reply
     * must contain msg_body, or getChildElementNotNull fails; if signed_data is absent,
     * getChildText returns null.
     */
    public static String sign(String data) {
        logger.info("签名数据原文:{}", data);
        Element root = JDomUtils.createRoot("msg");
        Element msg_head = JDomUtils.addChild(root, "msg_head");
        JDomUtils.addChild(msg_head, "msg_type", "0");//消息类型，固定为"0"
        JDomUtils.addChild(msg_head, "msg_id", "1005");//应用类型
        JDomUtils.addChild(msg_head, "msg_sn", "0");// 序号
        JDomUtils.addChild(msg_head, "version", "1");//版本号

        Element msg_body = JDomUtils.addChild(root, "msg_body");
        try {
            JDomUtils.addChild(msg_body, "origin_data_len", data.getBytes(RequestContextUtils.getCharset()).length + "");
        } catch (UnsupportedEncodingException e) {
            logger.error("编号出错", e);
        }
        JDomUtils.addChild(msg_body, "origin_data", data);
        String rspStr = doSign(JDomUtils.root2String(root, RequestContextUtils.getCharset()));

        Element result = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = JDomUtils.getChildElementNotNull(result, "msg_body");
        return body.getChildText("signed_data");
    }


    /**
     * Writes the whole message as UTF-8, then reads the full reply as UTF-8 on the same
     * connection. Because the input block is nested, the output stream closes only after the reply
     * has been read. Any Throwable, including one from opening the connection, is rethrown as a
     * single service exception.
     */
    private static String doSign(String signMsg) {
        String encoding = "UTF-8";
        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            IConnection conn = factory.createSignConnection();

            conn.openConnection();
            try (
                    OutputStream outputStream = conn.getOutputStream()
            ) {
                IOUtils.sendFully(outputStream, signMsg, encoding);

                try (InputStream inputStream = conn.getInputStream()) {
                    return IOUtils.readFully(inputStream, encoding);
                }
            }
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }
}
