/*
 * Builds the outgoing CDCB_CMS message in two steps. creatHead makes the ap root with a head that
 * holds the transaction code, the request number and the current date and time, and callers then
 * add a body. createCommonMsg frames the serialized XML with a byte-length prefix.
 */
package kd.ebg.aqap.banks.cdcb.cms.utils;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.datetime.DateUtil;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 组包工具类
 */
public class Packer {

    /**
     * 请求报文根节点 ap 及其报文头 head；报文体 body 由调用方添加。
     *
     * @param trCode 交易码
     * @param reqNo  请求流水号，交易查证以它与请求日期找回原交易
     */
    public static Element creatHead(String trCode, String reqNo) {
        Element root = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(root, "head");
        JDomUtils.addChild(head, "tr_code", trCode);
        JDomUtils.addChild(head, "req_no", reqNo);
        // 日期与时间取同一时刻
        Date now = new Date();
        JDomUtils.addChild(head, "tr_acdt", DateUtil.formatDate(now, "yyyyMMdd"));
        JDomUtils.addChild(head, "tr_time", DateUtil.formatDate(now, "HHmmss"));
        return root;
    }

    /**
     * 通讯报文：10位左补0的字节长度 + "00" + 报文，共12位前缀，与返回报文去掉的前12位相同。
     */
    public static String createCommonMsg(String xml) {
        // The "00" marker is part of the counted text, so the length covers it as well as the XML.
        String msgBody = "00" + xml;
        try {
            // The length is in bytes, not characters. Each Chinese character in GBK takes two
            // bytes, so counting characters would give too small a length.
            int length = msgBody.getBytes(RequestContextUtils.getCharset()).length;
            // Zero-padded to ten digits: an XML of 100 bytes becomes 102 bytes with the marker, so
            // the message starts with "0000000102" and then "00". This gives the twelve-character
            // prefix.
            return String.format("%010d", length) + msgBody;
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
