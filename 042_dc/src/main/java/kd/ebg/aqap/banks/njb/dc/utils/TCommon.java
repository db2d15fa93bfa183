/*
 * Frames messages sent to the bank and unframes its replies. createCommonMsg puts "00" before the
 * body, then adds a 10-digit byte length computed in the charset taken from the bank parameters.
 * parseRecvMsg cuts a fixed 12-character header from replies.
 */
package kd.ebg.aqap.banks.njb.dc.utils;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringFormater;
import kd.ebg.egf.common.utils.string.StringUtils;

/**
 * 报文交互的公共类(包含封装报文与解析报文)
 *
 */

public class TCommon {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(TCommon.class);

    /**
     * 在消息体前加"00"，并增加10位长度的报文头
     *
     * @return 返回处理之后的报文字符串
     */
    public static String createCommonMsg(String xml) throws EBServiceException {
        int digital = 10;
        String msgBody = "00" + xml;
        // Counts bytes in the configured charset rather than characters, e.g. a 100-byte body
        // gives the head 0000000100.
        int msgBodyLen = getLength(msgBody);
        String msgHead = formatLen(String.valueOf(msgBodyLen), digital);
        return msgHead + msgBody;
    }

    /**
     * 获取text字符串的长度，根据送输报文的编码转化为byte
     */
    public static int getLength(String str) throws EBServiceException {
        String encoding = getEncoding();
        try {
            return str.getBytes(encoding).length;
        } catch (Exception e) {
            log.error("获取字符串长度出错：" + str + ", encoding:" + encoding + e.toString());
            // If encoding in the charset throws, the length falls back to 0 instead of failing.
            return 0;
        }
    }

    /**
     * 格式化字符串，在字符串前追加字符串，追加至特定的长度
     */
    public static String formatLen(String msgLen, int len) {
        try {
            return StringFormater.formatLen(msgLen, len, true, '0', getEncoding());
        } catch (Exception e) {
            log.error("格式化字符串出错。" + e);
        }
        // When formatting fails, the caller gets "" and the message is sent without a length head.
        return "";
    }

    /**
     * 从银行参数charset获取报文编码
     */
     public static String getEncoding( ) throws EBServiceException {
        return RequestContextUtils.getBankParameterValue("charset");
    }

    /**
     * 去掉返回报文前12位的报文头
     *
     * @return 返回报文体的内容
     */
    public static String parseRecvMsg(String input) {
        // The 12 characters are removed by character count; empty input gives "".
        return StringUtils.isEmpty(input) ? "" : input.substring(12);
    }

   
}
