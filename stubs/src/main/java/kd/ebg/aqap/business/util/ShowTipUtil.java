package kd.ebg.aqap.business.util;

import kd.bos.dataentity.resource.ResManager;

/** Stand-in for the platform: the messages shown for common bank reply faults. */
public class ShowTipUtil {
    public static String getResponseErrorTips(String code, String message) {
        return String.format(ResManager.loadKDString("银行返回错误，返回码：%1$s，返回信息：%2$s。", "ShowTipUtil_0",
                "ebg-aqap-business"), code, message);
    }
}
