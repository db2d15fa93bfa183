/*
 * Builds the outbound request frame for this bank: an XML tree rooted at "ap" with a fixed head,
 * then a text frame that puts a length prefix and "00" before the serialized XML. Callers take the
 * root from buildHead, add their own body, serialize it, and pass the string to buildCommonMsg.
 * buildHead reads the corporate number from the bank parameter CORP_NO and the time from the
 * clock. The length prefix counts bytes in the "charset" bank parameter, not characters. On
 * failure both length helpers log the error and return a fallback ("" or 0) instead of throwing.
 */
package kd.ebg.aqap.banks.zsb.dc.services;

import java.util.Date;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringFormater;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class ZSB_DC_Packer {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ZSB_DC_Packer.class);

    public static Element buildHead(String tr_code, String req_no) throws EBServiceException {
        Element root = JDomUtils.createRoot("ap");
        Element head = JDomUtils.addChild(root, "head");
        JDomUtils.addChild(head, "tr_code", tr_code);
        JDomUtils.addChild(head, "cms_corp_no", RequestContextUtils.getBankParameterValue("CORP_NO"));
        JDomUtils.addChild(head, "user_no", "");
        JDomUtils.addChild(head, "org_code", "");
        JDomUtils.addChild(head, "serial_no", "");
        JDomUtils.addChild(head, "req_no", req_no);
        // One Date supplies both the date and the time fields, so both describe the same instant
        // even if the call runs across midnight.
        Date now = new Date();
        JDomUtils.addChild(head, "tr_acdt", DateTimeUtils.format(now, "yyyyMMdd"));
        JDomUtils.addChild(head, "tr_time", DateTimeUtils.format(now, "HHmmss"));
        JDomUtils.addChild(head, "channel", "5");
        JDomUtils.addChild(head, "sign", "0");
        JDomUtils.addChild(head, "file_flag", "0");
        JDomUtils.addChild(head, "reserved", "");
        return root;
    }

    public static String buildCommonMsg(String xmlStr) throws EBServiceException {
        int length = getLength(xmlStr);
        StringBuilder buffer = new StringBuilder();
        // The byte length plus 2 covers the "00" added next, so 98 bytes of XML give "100", padded
        // with spaces to 10 characters by StringFormater.
        buffer.append(formatLen(Integer.toString(length + 2), 10));// 按照字节计算
        buffer.append("00");
        buffer.append(xmlStr);
        return buffer.toString();
    }

    public static String formatLen(String orgStr, int exptecedLength) {
        try {
            String encoding = RequestContextUtils.getBankParameterValue("charset");
            return StringFormater.formatLen(orgStr, exptecedLength, false, ' ', encoding);
        } catch (Exception e) {
            logger.info("格式化字符串出错，", e);
        }
        // Reached only after an exception, so the frame then has no length prefix at all.
        return "";
    }

    public static int getLength(String msg) throws EBServiceException {
        String encoding = RequestContextUtils.getBankParameterValue("charset");
        try {
            int length = msg.getBytes(encoding).length;
            return length;
        } catch (Exception e) {
            logger.info("获取报文头+报文体长度是出错，", e);
        }
        // With an unknown charset the method returns 0, and buildCommonMsg would then write "2" as
        // the length.
        return 0;
    }

}
