/*
 * Maps the bank's two-digit transaction status codes to localized descriptions, loaded once
 * through ResManager in a static initializer. PaymentImpl and QueryPayImpl both look up the
 * tranStatus of a response here to get the status message they store with the payment state.
 */
package kd.ebg.aqap.banks.mufgb.chn.payment;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交易状态
 */
public class PayState {
    /**
     * The getter returns this same public map instance, so an entry put by any caller changes
     * lookups for every other caller.
     */
    public static Map<String, String> payStateMap;

    static {
        // A code with no entry, such as "09", makes get return null; callers then fall back to the
        // bank's respMsg in their unknown branch.
        payStateMap = new HashMap<>();
        payStateMap.put("01", ResManager.loadKDString("等待修改", "PayState_0", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        payStateMap.put("02", ResManager.loadKDString("等待授权", "PayState_1", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        payStateMap.put("03", ResManager.loadKDString("授权中", "PayState_2", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        payStateMap.put("04", ResManager.loadKDString("拒绝授权", "PayState_3", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        payStateMap.put("05", ResManager.loadKDString("取消支付", "PayState_4", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        payStateMap.put("06", ResManager.loadKDString("等待发送", "PayState_5", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        payStateMap.put("07", ResManager.loadKDString("已发送", "PayState_6", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        payStateMap.put("08", ResManager.loadKDString("发送失败", "PayState_7", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        // Codes jump from 08 to 11. Of the bank-side codes, QueryPayImpl treats only 13 (paid) and
        // 14 (payment refused) as final.
        payStateMap.put("11", ResManager.loadKDString("银行受理成功", "PayState_8", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        payStateMap.put("12", ResManager.loadKDString("银行受理失败", "PayState_9", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        payStateMap.put("13", ResManager.loadKDString("银行支付成功", "PayState_10", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        payStateMap.put("14", ResManager.loadKDString("银行支付拒绝", "PayState_11", "ebg-aqap-banks-mufgb-chn", new Object[0]));
        payStateMap.put("99", ResManager.loadKDString("未知错误", "PayState_12", "ebg-aqap-banks-mufgb-chn", new Object[0]));
    }

    public static Map<String, String> getPaymetStateMap() {
        return payStateMap;
    }
}
