/*
 * Builds HSB_DC request messages. The ap root holds a head with the transaction code, the
 * corporate number from the bank parameters, the request number, the current date and time, the
 * channel and the file flag. A service calls buildHead, adds its own body under the root, then
 * passes the root to buildCommonMsg, which serializes it and prefixes the length. configFactory
 * sets the headers used for sending.
 */
package kd.ebg.aqap.banks.hsb.dc;

import java.util.Date;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringFormater;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 请求报文：根节点 ap 下的公共报文头 head（交易码 tr_code、请求流水号 req_no、交易日期时间、渠道、文件标志），
 * 报文体 body 由各交易自己添加；发送前加 10 位报文长度和 "00"。
 */
public class HSB_DC_Packer {

    /**
     * 请求报文以表单方式、GBK 编码发送。
     */
    public static void configFactory(ConnectionFactory connFactory) {
        connFactory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded");
        connFactory.setHttpHeader("Content-Encoding", "GBK");
    }

    /**
     * 请求流水号取本次请求的银行流水号。
     */
    public static Element buildHead(String trCode) {
        // With no explicit request number, the request context's bank sequence number is used,
        // which ties the head to the current request.
        return buildHead(trCode, RequestContextUtils.getRequestContext().getBankRequestSeq());
    }

    public static Element buildHead(String trCode, String reqNo) {
        return buildHead(trCode, reqNo, "0");
    }

    /**
     * fileFlag 为 "1" 时本交易的明细在上传的文件中。
     */
    public static Element buildHead(String trCode, String reqNo, String fileFlag) {
        Element root = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(root, "head");
        JDomUtils.addChild(head, "tr_code", trCode);
        String corpNo = RequestContextUtils.getBankParameterValue(HsbDcMetaDataImpl.CORP_NO);
        // A missing corporate-number parameter is sent as an empty element rather than left out,
        // so the head always has the same fields.
        JDomUtils.addChild(head, "cms_corp_no", StringUtils.isEmpty(corpNo) ? "" : corpNo);
        JDomUtils.addChild(head, "user_no", "");
        JDomUtils.addChild(head, "org_code", "");
        JDomUtils.addChild(head, "serial_no", "");
        JDomUtils.addChild(head, "req_no", reqNo);
        // Date and time are both formatted from one Date, so they cannot fall on different sides
        // of midnight.
        Date now = new Date();
        JDomUtils.addChild(head, "tr_acdt", DateTimeUtils.format(now, "yyyyMMdd"));
        JDomUtils.addChild(head, "tr_time", DateTimeUtils.format(now, "HHmmss"));
        JDomUtils.addChild(head, "channel", "5");
        JDomUtils.addChild(head, "sign", "");
        JDomUtils.addChild(head, "file_flag", fileFlag);
        JDomUtils.addChild(head, "reserved", "");
        return root;
    }

    /**
     * 报文 root 去掉 XML 声明后按 buildCommonMsg(String) 加报文头。
     */
    public static String buildCommonMsg(Element root) {
        return buildCommonMsg(JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset()));
    }

    /**
     * 报文头为 "00" + 报文体的字节长度，左补 0 到 10 位，例如 120 字节为 "0000000120"。
     */
    public static String buildCommonMsg(String xml) {
        // The "00" is part of the counted length. For example, a 118-byte XML gives a 120-byte
        // body and the header 0000000120.
        String msgBody = "00" + xml;
        try {
            // The length counts bytes in the context charset, not characters, so a multibyte
            // character counts as more than one.
            int length = msgBody.getBytes(RequestContextUtils.getCharset()).length;
            return StringFormater.formatLen(String.valueOf(length), 10, true, '0', RequestContextUtils.getCharset()) + msgBody;
        } catch (Exception e) {
            // Any failure, such as an unsupported charset name, is rethrown as a service
            // exception.
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
