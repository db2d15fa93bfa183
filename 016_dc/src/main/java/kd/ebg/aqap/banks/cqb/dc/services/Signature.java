/*
 * Signs an XML body through an external signing service reached over a plain socket, and parses
 * that service's reply. sign serialises the element, strips line breaks and prefixes an HTTP-style
 * POST header whose Content-Length matches the stripped text. It sends this to the host and port
 * taken from the bank parameters "ip" and "signPort", then reads the reply to end of stream.
 * string2Root parses the reply, the head result must be "0", and the sign text is returned wrapped
 * in a new body element. getInstance hands out one shared instance, which keeps no per-call
 * fields.
 */
package kd.ebg.aqap.banks.cqb.dc.services;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.communication.util.IOUtils;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class Signature {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(Signature.class);
    /**
     * Lazily created shared instance. Because getInstance is synchronized, concurrent first calls
     * still create only one.
     */
    private static Signature sign = null;

    private Signature() {
    }

    public static synchronized Signature getInstance() {
        if (sign == null) {
            sign = new Signature();
        }
        return sign;
    }

    public Element sign(Element body) {
        String bodycontent = JDomUtils.element2StringPlain(body, RequestContextUtils.getCharset());
        logger.info("签名原文:" + bodycontent);
        // Line breaks are removed before the header is built, so the Content-Length computed in
        // setSignHeader counts exactly the text sent after it.
        bodycontent = bodycontent.replace("\r\n", "");
        bodycontent = bodycontent.replace("\n", "");
        bodycontent = setSignHeader(bodycontent) + bodycontent;
        String verifyIp = RequestContextUtils.getBankParameterValue("ip");
        String verifyPort = RequestContextUtils.getBankParameterValue("signPort");
        // signPort must be a decimal integer; a missing or non-numeric value throws
        // NumberFormatException before any socket is opened.
        Integer port = Integer.parseInt(verifyPort);
        logger.info("重庆银行签名服务ip:{},端口:{}", verifyIp, verifyPort);
        BufferedReader rd = null;
        Socket socket = null;
        DataOutputStream out = null;
        try {
            socket = new Socket(verifyIp, port);
            out = new DataOutputStream((socket.getOutputStream()));

            out.write(bodycontent.getBytes("GBK"));
            rd = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line = null;
            StringBuilder sb = new StringBuilder();
            // Reads until the service closes its side. readLine drops line terminators, so the
            // reply is joined into a single line before parsing.
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            String returnStr = sb.toString();
            logger.info("签名数据返回：" + returnStr);
            Element root = string2Root(returnStr, RequestContextUtils.getCharset());
            Element head = root.getChild("head");
            String result = head.getChildText("result");
            String title = head.getChildText("title");
            // Only a head result of "0" is accepted; otherwise the service's title text is
            // reported in the exception.
            if (!"0".equalsIgnoreCase(result)) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败，原因：%1$s。", "Signature_5", "ebg-aqap-banks-cqb-dc"), title));
            }
            Element signbody = root.getChild("body");
            String sign = signbody.getChildText("sign");
            Element newBody = new Element("body");
            JDomUtils.addChild(newBody, "signature", sign);
            return newBody;

        } catch (IOException e) {
            logger.error("重庆银行签名出现异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("重庆银行签名出现异常。", "Signature_1", "ebg-aqap-banks-cqb-dc"), e);
        } finally {
            // The stream, reader and socket are closed in turn, with close errors ignored so one
            // failed close does not skip the rest or replace the exception already thrown.
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                }
            if (rd != null)
                try {
                    rd.close();
                } catch (IOException e) {
                }
            if (socket != null)
                try {
                    socket.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * 报文转文档
     *
     * @throws EBServiceException
     */
    public static Element string2Root(String content, String encoding) throws EBServiceException {
        Document document = string2Document(content, encoding);
        return document.getRootElement();
    }

    /**
     * 转为xml文档
     *
     * @param content 报文内容
     * @param encoding 字符集
     * @return jdom文档对象
     * @throws EBServiceException
     */
    private static Document string2Document(String content, String encoding) throws EBServiceException {
        String data = content;
        // Any text before the first "<html" is dropped; if there is no such tag, the content is
        // kept whole.
        int startPoint = content.indexOf("<html");
        if (-1 != startPoint)
            content = content.substring(startPoint);
        // The prepended declaration names the same encoding used for getBytes below, so the parser
        // decodes the bytes with that charset.
        content = "<?xml version=\"1.0\" encoding = \"" + encoding + "\"?>" + content;

        //处理字符集的问题
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(content.getBytes(encoding));
            SAXBuilder builder = new SAXBuilder();
            // 不加载外部实体和外部DTD
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return builder.build(bais);
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持字符集%1$s。", "Signature_6", "ebg-aqap-banks-cqb-dc"), encoding), e);
        } catch (UTFDataFormatException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("字符集不符,实际报文字符集不是%1$s", "Signature_7", "ebg-aqap-banks-cqb-dc"), encoding), e);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不是xml格式 :%1$s。", "Signature_8", "ebg-aqap-banks-cqb-dc"), data), e);
        } finally {
            IOUtils.closeInputStreamQuietly(bais);
        }

    }

    private String setSignHeader(String signSrc) {
        int length = 0;

        try {
            // Content-Length counts gb18030 bytes; if that charset is unsupported, the error is
            // only logged and the length stays 0.
            length = signSrc.getBytes("gb18030").length;
        } catch (UnsupportedEncodingException e) {
            logger.error("不支持的编号");
        }
        logger.info("签名报文Content-Length:{}", length);
        // Each header line ends with CRLF, and the extra CRLF forms the blank line that separates
        // the header from the signed text that sign appends.
        String header = "POST /servlet/CQBANK.Trans HTTP/1.1\r\n" +
                "Content-Type: INFOSEC_SIGN/1.0\r\n" +
                "Content-Length: " + length + "\r\n" +
                "User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)\r\n" +
                "Host: 127.0.0.1\r\n\r\n";
        return header;
    }

}
