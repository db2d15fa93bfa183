/*
 * Maps a bank transaction-status code to a localized description. A static table filled at class
 * load holds four codes, and the lookup tells a blank code, an unlisted code and a known code
 * apart.
 */
package kd.ebg.aqap.banks.bod.cmp.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.utils.string.StringUtils;

public class BOD_CMPSeqState {
    /**
     * Keys are status codes as strings, and values are localized messages resolved once when the
     * class loads.
     */
    private static Map bankCodes = new HashMap();

    static {
        bankCodes.put("3", ResManager.loadKDString("银行落地处理中。", "BOD_CMPSeqState_0", "ebg-aqap-banks-bod-cmp", new Object[0]));
        bankCodes.put("6", ResManager.loadKDString("交易失败", "BOD_CMPSeqState_1", "ebg-aqap-banks-bod-cmp", new Object[0]));
        bankCodes.put("8", ResManager.loadKDString("交易结果未知", "BOD_CMPSeqState_2", "ebg-aqap-banks-bod-cmp", new Object[0]));
        bankCodes.put("9", ResManager.loadKDString("交易成功", "BOD_CMPSeqState_3", "ebg-aqap-banks-bod-cmp", new Object[0]));
    }

    public static String getByStateID(String stateID) {
        // Whitespace-only input counts as blank. A known code with surrounding spaces, such as "
        // 9", is not trimmed before the lookup, so it gets the unknown-status message.
        if (stateID != null && stateID.trim().length() >= 1) {
            String stateMsg = (String)bankCodes.get(stateID);
            if (StringUtils.isEmpty(stateMsg)) {
                return ResManager.loadKDString("未知的流水状态。", "BOD_CMPSeqState_5", "ebg-aqap-banks-bod-cmp", new Object[0]);
            }
            return stateMsg;
        }
        return ResManager.loadKDString("流水状态为空", "BOD_CMPSeqState_4", "ebg-aqap-banks-bod-cmp", new Object[0]);
    }
}
