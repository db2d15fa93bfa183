/*
 * Sorts bank transaction status codes into failed and still-submitted groups, each with a
 * localized description. Two static maps are filled once at class load. isFail checks only the
 * fail map; statusMsg checks the fail map first, then the submitted map.
 */
package kd.ebg.aqap.banks.boc.opa.services.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class TxStatus {

    /**
     * Codes whose texts describe returns, refusals, withdrawal or cancellation; isFail is true
     * only for these.
     */
    private static final Map<String, String> failBucket = new HashMap<>(3);
    /**
     * Codes whose texts describe a transaction still awaiting review, authorisation or bank
     * processing.
     */
    private static final Map<String, String> submittedBucket = new HashMap<>(3);

    static {
        failBucket.put("B", ResManager.loadKDString("失败银行退回", "TxStatus_0", "ebg-aqap-banks-boc-opa", new Object[0]));
        failBucket.put("4", ResManager.loadKDString("复核退回", "TxStatus_1", "ebg-aqap-banks-boc-opa", new Object[0]));
        failBucket.put("5", ResManager.loadKDString("授权退回", "TxStatus_2", "ebg-aqap-banks-boc-opa", new Object[0]));
        failBucket.put("6", ResManager.loadKDString("已撤回", "TxStatus_3", "ebg-aqap-banks-boc-opa", new Object[0]));
        failBucket.put("2D", ResManager.loadKDString("复核拒绝", "TxStatus_4", "ebg-aqap-banks-boc-opa", new Object[0]));
        failBucket.put("3D", ResManager.loadKDString("授权拒绝", "TxStatus_5", "ebg-aqap-banks-boc-opa", new Object[0]));
        failBucket.put("7D", ResManager.loadKDString("撤销", "TxStatus_6", "ebg-aqap-banks-boc-opa", new Object[0]));

        submittedBucket.put("2", ResManager.loadKDString("委托待复核", "TxStatus_7", "ebg-aqap-banks-boc-opa", new Object[0]));
        submittedBucket.put("3", ResManager.loadKDString("待授权", "TxStatus_8", "ebg-aqap-banks-boc-opa", new Object[0]));
        submittedBucket.put("G", ResManager.loadKDString("银行处理中", "TxStatus_9", "ebg-aqap-banks-boc-opa", new Object[0]));
        submittedBucket.put("7", ResManager.loadKDString("待银行提交成功", "TxStatus_10", "ebg-aqap-banks-boc-opa", new Object[0]));
        // 9 and G share the TxStatus_9 text, so both read as bank processing.
        submittedBucket.put("9", ResManager.loadKDString("银行处理中", "TxStatus_9", "ebg-aqap-banks-boc-opa", new Object[0]));
        submittedBucket.put("H", ResManager.loadKDString("正在发后台", "TxStatus_11", "ebg-aqap-banks-boc-opa", new Object[0]));
        submittedBucket.put("L", ResManager.loadKDString("业务规则落地", "TxStatus_12", "ebg-aqap-banks-boc-opa", new Object[0]));
    }

    /**
     * @param status 状态
     * @return 是否失败
     */
    public static boolean isFail(final String status) {
        // A false result does not mean success: submitted codes, unknown codes and null all return
        // false as well.
        return failBucket.containsKey(status);
    }

    /**
     * 拿到状态响应信息，无法识别的状态返回 null
     * @param status 状态
     * @return 响应信息
     */
    public static String statusMsg(final String status) {
        if (failBucket.containsKey(status)) {
            return failBucket.get(status);
        }
        // Unknown codes yield null, so callers must handle a missing message. The fail map is
        // checked first, though no code appears in both maps.
        return submittedBucket.getOrDefault(status, null);
    }


}
