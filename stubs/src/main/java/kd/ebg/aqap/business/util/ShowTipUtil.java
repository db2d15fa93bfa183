/*
 * Each method loads a message text by its own resource key and, where the text has placeholders,
 * fills them with the arguments through String.format.
 */
package kd.ebg.aqap.business.util;

import kd.bos.dataentity.resource.ResManager;

/** Stand-in for the platform: the messages shown for common bank reply faults. */
public class ShowTipUtil {
    public static String getResponseErrorTips(String code, String message) {
        return String.format(ResManager.loadKDString("银行返回错误，返回码：%1$s，返回信息：%2$s。", "ShowTipUtil_0",
                "ebg-aqap-business"), code, message);
    }

    public static String getAmountErrorFormatTips() {
        return ResManager.loadKDString("银行返回的金额格式错误。", "ShowTipUtil_1", "ebg-aqap-business");
    }

    public static String getBalanceEmptyTips(String code) {
        return String.format(ResManager.loadKDString("银行返回的余额为空，返回码：%s。", "ShowTipUtil_2",
                "ebg-aqap-business"), code);
    }

    public static String getDetailAmountEmptyErrorTips() {
        return ResManager.loadKDString("银行返回的明细金额为空。", "ShowTipUtil_3", "ebg-aqap-business");
    }

    public static String getDetailCDFlagErrorTips(String flag) {
        return String.format(ResManager.loadKDString("银行返回的明细借贷标识无法识别：%s。", "ShowTipUtil_4",
                "ebg-aqap-business"), flag);
    }

    public static String getDetailTransDateParseErrorTips(String date) {
        return String.format(ResManager.loadKDString("银行返回的明细交易日期无法解析：%s。", "ShowTipUtil_5",
                "ebg-aqap-business"), date);
    }

    public static String getSubBizTypeCheckMsg(String subBizType) {
        return String.format(ResManager.loadKDString("银行不支持此业务类型：%s。", "ShowTipUtil_6",
                "ebg-aqap-business"), subBizType);
    }
}
