/*
 * Builds the outgoing messages for this bank. buildHead creates an ap root with a filled head and
 * an empty body for the caller to populate. buildCommonMsg wraps the serialized XML behind a
 * byte-length prefix. Both the length count and its formatting use the request charset, so
 * multibyte characters count as their encoded bytes.
 */
package kd.ebg.aqap.banks.jsb.cmp.service.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.string.StringFormater;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Packer {

    private static final Logger logger = LoggerFactory.getLogger(Packer.class);

    public static Element buildHead(String trsCode, String seqNO) {
        // Used by both the pay and query requests, so sign and file_flag are sent as 0 for each.
        return buildHead(trsCode, seqNO,"0", "0");
    }

    public static Element buildHead(String trsCode, String seqNO,String sign, String fileFlag) {

        Element root = new Element("ap");
        Element head = JDomUtils.addChild(root, "head");
        // 交易代码
        JDomUtils.addChild(head, "tr_code", trsCode);
        // These three identifiers come from the bank parameters of the current request context,
        // which must be set before a head is built.
        JDomUtils.addChild(head, "cms_corp_no", RequestContextUtils.getBankParameterValue("cms_corp_no"));
        JDomUtils.addChild(head, "user_no", RequestContextUtils.getBankParameterValue("user_no"));
        JDomUtils.addChild(head, "org_code", RequestContextUtils.getBankParameterValue("org_code"));
        // 序列号
        JDomUtils.addChild(head, "serial_no", "");
        JDomUtils.addChild(head, "req_no", seqNO);
        // 交易日期
        JDomUtils.addChild(head, "tr_acdt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        JDomUtils.addChild(head, "tr_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
        // 请求渠道
        JDomUtils.addChild(head, "channel", "18");
        // 签名包标识
        JDomUtils.addChild(head, "sign", sign);
        // 文件标识
        JDomUtils.addChild(head, "file_flag", fileFlag);
        // 保留字段
        JDomUtils.addChild(head, "reserved", "");

        // The body is added empty and last; callers then fetch it with getChildElement(root,
        // "body") and add their fields.
        JDomUtils.addChild(root, "body");

        return root;
    }

    public static String buildCommonMsg(String xmlStr) {
        int length = getLength(xmlStr);
        StringBuilder buffer = new StringBuilder();
        // 包前导符：长度含后面的两位 "00"
        buffer.append(formatLen(Integer.toString(length + 2), 10));
        buffer.append("00");
        buffer.append(xmlStr);
        return buffer.toString();
    }

    /**
     *  基于字节长度对字符串进行格式化
     */
    public static String formatLen(String orgStr, int exptecedLength) {
        try {
            String encoding = RequestContextUtils.getCharset();
            return StringFormater.formatLen(orgStr, exptecedLength, true, '0',  encoding);
        } catch (Exception e) {
            logger.info("格式化字符串出错，", e);
            return "";
        }
    }

    public static int getLength(String msg) {
        String encoding = RequestContextUtils.getCharset();
        try {
            return msg.getBytes(encoding).length;
        } catch (Exception e) {
            logger.info("获取报文头+报文体长度是出错，", e);
            // If the charset is not supported, the length counts as 0 and the prefix then encodes
            // 2.
            return 0;
        }
    }
}
