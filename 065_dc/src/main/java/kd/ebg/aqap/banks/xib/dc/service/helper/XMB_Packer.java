/*
 * Prepares and signs outgoing request messages. createHeadRoot puts the customer id, transaction
 * code and timestamps into a JSON object and nests the supplied body under "body". sign posts that
 * text as GBK bytes to a signing connection, and parseSignRspMsg pulls the signed string out of
 * the XML reply. parseSignRspMsg checks the head, result, body and sign nodes in turn and throws a
 * service exception at the first one that fails. sendFully and write encode a string, write it to
 * a stream and flush it, wrapping encoding and I/O errors.
 */
package kd.ebg.aqap.banks.xib.dc.service.helper;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.communication.IConnection;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class XMB_Packer {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(XMB_Packer.class);

    /**
     * The head fields and the body share one top-level object, so the JSON is flat header keys
     * plus a nested "body". extRefId is the current epoch milliseconds, so two messages built in
     * the same millisecond carry the same value.
     */
    public static String createHeadRoot(String txnCode, JsonObject body) throws EBServiceException {
        // The customer id comes from the bank parameters of the current request context.
        String cust_Id = RequestContextUtils.getBankParameterValue("Cust_Id");
        JsonObject head = new JsonObject();
        head.addProperty("custId", cust_Id);
        head.addProperty("version", "1.0");
        head.addProperty("txnCode", txnCode);
        head.addProperty("local", "zh_CN");
        head.addProperty("reqTime", DateTimeUtils.format(new Date(), "yyyyMMddHHmmss"));
        head.addProperty("extRefId", System.currentTimeMillis());
        head.add("body",body);
        return head.toString();
    }

    /**
     * Content-Length is measured from the same GBK encoding that sendFully writes. An
     * EBServiceException, such as one from parseSignRspMsg, is rethrown unchanged; any other
     * throwable is wrapped as a signing failure.
     */
    public static String sign(String reqstMsg) throws EBServiceException {
        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            // Content-Length counts the bytes sendFully writes, which are always GBK.
            byte[] bytes = reqstMsg.getBytes("GBK");
            factory.setHttpHeader("Content-Length", bytes.length + "");
            factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
            factory.setHttpHeader("Accept-Charset", "GBK");

            IConnection conn = factory.createSignConnection();
            conn.openConnection();
            try (OutputStream os = conn.getOutputStream();) {
                sendFully(os, reqstMsg);
                try (InputStream is = conn.getInputStream();) {
                    String charset = "GBK";
                    // The whole reply is read as GBK before it is parsed.
                    String signResult = IOUtils.readFully(is, charset);
                    return parseSignRspMsg(signResult);
                }
            }
        } catch (Throwable t) {
            if (t instanceof EBServiceException) {
                throw (EBServiceException) t;
            }
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败", "XMB_Packer_0", "ebg-aqap-banks-xib-dc", new Object[0]), t);
        }

    }


    /**
     * Rejects an empty reply first, then prepends a GBK XML declaration to the reply text and
     * parses the result as the XML root.
     */
    public static String parseSignRspMsg(String signRspMsg) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(XMB_Packer.class);
        String toString = null;

        if (StringUtils.isEmpty(signRspMsg)) {
            EBServiceException ex = EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容为空", "XMB_Packer_1", "ebg-aqap-banks-xib-dc", new Object[0]));
            throw ex;
        }
        //1、获取签名结果

        Element root = JDomUtils.string2Root("<?xml version=\"1.0\" encoding=\"GBK\" ?>"
                + signRspMsg, "GBK");
        if (root.getChild("head") == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败，签名响应内容中没有head节点。", "XMB_Packer_2", "ebg-aqap-banks-xib-dc", new Object[0]));
        } else {
            String retult = root.getChild("head").getChildText("result");
            // Only a result of "1" is treated as a signing failure; any other value, including a
            // missing result element, goes on to the body check.
            if ("1".equalsIgnoreCase(retult)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败，返回结果为0。", "XMB_Packer_3", "ebg-aqap-banks-xib-dc", new Object[0]));
            } else {
                Element body = root.getChild("body");
                if (body == null) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败，签名响应内容中没有body节点。", "XMB_Packer_4", "ebg-aqap-banks-xib-dc", new Object[0]));
                } else {
                    Element sign = body.getChild("sign");
                    if (sign == null) {
                        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败，签名响应内容中没有sign节点。", "XMB_Packer_5", "ebg-aqap-banks-xib-dc", new Object[0]));
                    } else {
                        // The sign text is trimmed, so a sign element that holds only whitespace
                        // is rejected the same way as a missing one.
                        String signed = sign.getTextTrim();
                        if (StringUtils.isEmpty(signed)) {
                            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败，签名响应内容中没有sign节点。", "XMB_Packer_5", "ebg-aqap-banks-xib-dc", new Object[0]));
                        } else {
                            toString = signed;
                            logger.info("签名成功");
                            return toString;
                        }
                    }
                }
            }
        }
    }


    /**
     * The lowercase "gbk" name is an alias of the GBK charset used elsewhere. Any throwable from
     * write is passed through EBExceiptionUtil.serviceException.
     */
    public static void sendFully(OutputStream os, String str) throws EBServiceException {
        try {
            write(str, os, "gbk");
        } catch (Throwable t) {
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    private static void write(String data, OutputStream output, String charsetName)
            throws EBServiceException {
        // Null data is rejected before any encoding is attempted.
        if (data == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("要发送的内容为null  ", "XMB_Packer_6", "ebg-aqap-banks-xib-dc", new Object[0]));
        }
        try {
            output.write(data.getBytes(charsetName));
            // Flushing pushes the bytes onto the connection before sign opens the input stream to
            // read the reply.
            output.flush();
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的字符集%s。", "XMB_Packer_9", "ebg-aqap-banks-xib-dc", new Object[0]), charsetName), e);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("写入流失败", "XMB_Packer_8", "ebg-aqap-banks-xib-dc", new Object[0]), e);
        }
    }
}
