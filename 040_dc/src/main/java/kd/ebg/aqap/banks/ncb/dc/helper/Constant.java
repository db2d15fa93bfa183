package kd.ebg.aqap.banks.ncb.dc.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * The bank's payment states (pay_status) and their descriptions: 1 succeeded, 2 failed, the rest
 * still in the bank's hands.
 */
public class Constant {
    /**
     * Keyed by the bank's pay_status text and filled once in the static block; a status not listed
     * gets null from get.
     */
    public static final Map<String, String> PAYSTATUSMAP = new HashMap<>();

    static {
        PAYSTATUSMAP.put("1", "交易成功");
        PAYSTATUSMAP.put("2", "交易失败");
        for (String status : new String[]{"3", "4", "5", "7", "8", "9", "14", "16", "17", "18", "19", "20", "21", "22", "23", "24"}) {
            PAYSTATUSMAP.put(status, "银行处理中");
        }
    }
}
