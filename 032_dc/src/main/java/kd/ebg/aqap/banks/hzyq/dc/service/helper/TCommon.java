package kd.ebg.aqap.banks.hzyq.dc.service.helper;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringFormater;

public class TCommon {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(TCommon.class);
    /**
     * 前8位是固定数据包的长度
     */
    public static String createCommonMsg(String xml) throws EBServiceException {
        //包头默认8位
        int digital = 8;
        String msgBody = xml;
        //报文体的长度
        int msgBodyLen = getLength(msgBody);
        // 包头
        String msgHead = formatLen(String.valueOf(msgBodyLen), digital);
        // 发送报文
        String msg = msgHead + msgBody;
        return msg;
    }
    public static int getLength(String str)  throws EBServiceException{
        String encoding = getEncoding();
        try {
            // Counts bytes, not characters, so multi-byte characters in the body are counted
            // correctly. An unsupported charset is logged and yields 0, which produces a
            // zero-length header.
            int length = str.getBytes(encoding).length;
            return length;
        } catch (Exception e) {
            log.error("获取字符串长度出错：" + str + ", encoding:" + encoding, e);
            return 0;
        }
    }
    /**
     * 字符串格式化  用于包头
     */
    public static String formatLen(String msgLen, int len) {
        try {
            // Pads on the left with '0' to len, e.g. 185 gives "00000185"; on any formatting
            // failure this returns an empty header, so the message is sent with no length prefix.
            return StringFormater.formatLen(msgLen, len, true, '0', getEncoding());
        } catch (Exception e) {
            log.error("格式化字符串出错。", e);
            return "";
        }
    }
    public static String getEncoding() throws EBServiceException{
        return RequestContextUtils.getBankParameterValue("charset");
    }
}
