/*
 * Frames outgoing bank messages with a length head and turns a reply's head element into a
 * BankResponse. createCommonMsg prefixes the XML with "00", counts its bytes in the charset that
 * getEncoding reads from the bank parameters, and puts that count, formatted to ten places by
 * formatLen, in front. Because getEncoding reads the request context, every framing call needs a
 * bank context in place.
 */
package kd.ebg.aqap.banks.ksrcb.dc.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringFormater;
import kd.ebg.egf.common.utils.string.StringUtils;

import org.jdom2.Element;

public class TCommon {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TCommon.class);

    public static String createCommonMsg(String xml) throws EBServiceException {
        int digital = 10;
        String msgBody = "00" + xml;
        // The length is in bytes of the configured charset, not characters, so multi-byte text
        // counts for more than its string length.
        int msgBodyLen = getLength(msgBody);
        String msgHead = formatLen(String.valueOf(msgBodyLen), digital);
        return msgHead + msgBody;
    }

    public static int getLength(String str) throws EBServiceException {
        String encoding = getEncoding();
        try {
            int length = str.getBytes(encoding).length;
            return length;
        } catch (Exception e) {
            logger.error("获取字符串长度出错：" + str + ", encoding:" + encoding, e);
        }
        // If the charset is unknown the error is logged and 0 is returned, so the head would carry
        // a zero length instead of the call failing.
        return 0;
    }

    public static String formatLen(String msgLen, int len) {
        try {
            return StringFormater.formatLen(msgLen, len, true, '0', getEncoding());
        } catch (Exception e) {
            logger.error("格式化字符串出错。", e);
        }
        // On a formatting error the head becomes "", and the message goes out with no length
        // prefix.
        return "";
    }


    public static String getEncoding() throws EBServiceException {
        //字符集
        return RequestContextUtils.getBankParameterValue("charset");
    }

    public static String parseRecvMsg(String input) {
        if (!StringUtils.isEmpty(input)) {
            // Drops the first 12 characters of the reply. Non-empty input shorter than that throws
            // StringIndexOutOfBoundsException.
            return input.substring(12);
        } else {
            return "";
        }
    }

    public static BankResponse parseBankResponse(Element head) throws EBServiceException {
        BankResponse response = new BankResponse();
        String succ_flag = head.getChildTextTrim("succ_flag");
        String ret_code = head.getChildTextTrim("ret_code");
        String ret_info = head.getChildTextTrim("ret_info");
        String ext_info = head.getChildTextTrim("ext_info");
        String responseMessage;
        responseMessage = String.format(ResManager.loadKDString("银行返回信息：%s", "TCommon_7", "ebg-aqap-banks-ksrcb-dc",
                new Object[0]), ret_info);
        if (!StringUtils.isEmpty(ext_info)) {
            responseMessage += String.format(ResManager.loadKDString("；银行返回附加信息：%s", "TCommon_8", "ebg-aqap-banks-ksrcb-dc",
                    new Object[0]), ext_info);
        }
        // getChildTextTrim gives null for a missing child, so a head without succ_flag yields a
        // code such as "null_" plus ret_code.
        response.setResponseCode(succ_flag + "_" + ret_code);
        response.setResponseMessage(responseMessage);
        return response;
    }
}
