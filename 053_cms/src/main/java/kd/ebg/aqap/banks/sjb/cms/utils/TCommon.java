/*
 * Frames outgoing XML and unpacks incoming messages for the bank channel. Outgoing,
 * createCommonMsg puts a 10-character length head before two flag characters and the XML, with the
 * length counted in bytes of the bank charset parameter. Incoming, parseRecvMsg strips those 12
 * characters, parseBankResponse turns the response head into a code and message, and parseMFS
 * splits separator-joined record strings.
 */
package kd.ebg.aqap.banks.sjb.cms.utils;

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
        int digital = 10; // 报文长度 - 位数
        String msgBody = TConstants.MSG_IsEncrypt + TConstants.MSG_Reserved + xml;  // body begins with 00
        // The length is in bytes, not chars, so multi-byte text counts more. For example, a
        // 98-byte XML gives a 100-byte body, and a head of 100 padded with spaces to 10
        // characters. If encoding fails the length is 0.
        int msgBodyLen = getLength(msgBody);    // length of message body

        String msgHead = formatLen(String.valueOf(msgBodyLen), digital);
        return msgHead + msgBody;   // finish joint common head message and xml message
    }

    public static int getLength(String str) throws EBServiceException {
        String encoding = getEncoding();
        try {
            int length = str.getBytes(encoding).length;
            return length;
        }
        catch (Exception e) {
            logger.error("获取字符串长度出错：" + str + ", encoding:" + encoding, e);
            return 0;
        }
    }

    public static String formatLen(String msgLen, int len) {
        try {
            return StringFormater.formatLen(msgLen, len, false, ' ', getEncoding());
        } catch (Exception e) {
            logger.error("格式化字符串出错。", e);
        }
        // On a formatting error the head is empty and the frame starts straight with the body.
        return "";
    }

    public static String getEncoding() throws EBServiceException {
        return RequestContextUtils.getBankParameterValue("charset");
    }

    public static String parseRecvMsg(String input) {
        if (!StringUtils.isEmpty(input)) {
            // Input shorter than 12 characters throws an index exception; null and empty input
            // give an empty string.
            return input.substring(12); // 跳过开头的12个字符：10位包长 + 00
        }
        return "";

    }

    public static BankResponse parseBankResponse(Element head) throws EBServiceException {
        BankResponse response = new BankResponse();
        String succ_flag = head.getChildTextTrim(TConstants.XML_succ_flag);
        String ret_code = head.getChildTextTrim(TConstants.XML_ret_code);
        String ret_info = head.getChildTextTrim(TConstants.XML_ret_info);
        String ext_info = head.getChildTextTrim(TConstants.XML_ext_info);

        String responseMessage = String.format(ResManager.loadKDString("银行返回信息：%s。", "TCommon_9", "ebg-aqap-banks-sjb-cms", new Object[0]), ret_info);
        if (!StringUtils.isEmpty(ext_info)) {
            responseMessage +=String.format(ResManager.loadKDString("；银行返回附加信息：%1$s", "TCommon_10", "ebg-aqap-banks-sjb-cms", new Object[0]), ext_info) ;
        }
        // A missing element makes getChildTextTrim return null, which appears as the text null in
        // the code or message.
        response.setResponseCode(succ_flag + "_" + ret_code);
        response.setResponseMessage(responseMessage);
        return response;
    }

    /**
     * 解包多域串，跳过开头的 fieldNum 个元素。
     * @param serial_record 需要解包的内容
     * @param recordNum 记录的个数
     * @param fieldNum 每条记录的域个数
     * @return 按记录、域排列的二维数组
     */
    public static String[][] parseMFS(String serial_record, int recordNum, int fieldNum) {
        String[] allrecord = StringUtils.split(serial_record, TConstants.separator);
        String[][] r2 = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
                // With three fields, record 0 takes tokens 3 to 5 and record 1 takes tokens 6 to
                // 8. The input must hold at least (recordNum+1) times fieldNum tokens, or an index
                // exception is thrown.
                r2[i][j]=allrecord[(i+1)*fieldNum + j];
            }
        }
        return r2;
    }

}
