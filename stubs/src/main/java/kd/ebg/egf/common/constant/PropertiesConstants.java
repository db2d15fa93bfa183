package kd.ebg.egf.common.constant;

import java.util.Map;

/** Stand-in for the platform: fixed texts that services look for in banks' messages, by key. */
public class PropertiesConstants {
    private static final Map<String, String> VALUES = Map.of(
            "SUCCESS", "成功",
            "FAIL", "失败",
            "TIME_OUT", "超时",
            "WAIT_AUDIT", "待审核",
            "SERVICE_CHARGE", "手续费",
            "CHINA", "中国",
            "UNIT_TEST", "单元测试");

    /** The text of the key, or null for a key it does not hold. */
    public static String getValue(String key) {
        return VALUES.get(key);
    }
}
