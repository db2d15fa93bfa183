/*
 * Maps the application status codes W, V, F and T to a localized description and a return type,
 * with NONE (code 99, empty return type) as the fallback. getEnumDesc looks a code up
 * case-insensitively.
 */
package kd.ebg.aqap.banks.boc.opa.services.utils;

import java.util.Arrays;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

/**
 * 申请状态及对应返回类型
 */
public enum ApplyStatus {

    PROCESSING("W", new MultiLangEnumBridge("待授权", "ApplyStatus_0",
            "ebg-aqap-banks-boc-opa"), "1"),
    SUCCESS("V", new MultiLangEnumBridge("成功", "ApplyStatus_1",
            "ebg-aqap-banks-boc-opa"), "0"),
    /**
     * FAIL and REJECT share return type 3, so a caller comparing only the return type cannot tell
     * them apart.
     */
    FAIL("F", new MultiLangEnumBridge("失败", "ApplyStatus_2",
            "ebg-aqap-banks-boc-opa"), "3"),
    REJECT("T", new MultiLangEnumBridge("授权拒绝", "ApplyStatus_3",
            "ebg-aqap-banks-boc-opa"), "3"),
    NONE("99", new MultiLangEnumBridge("状态未知", "ApplyStatus_4",
            "ebg-aqap-banks-boc-opa"), "");

    private String status;

    private MultiLangEnumBridge desc;

    private String returnType;

    ApplyStatus(String status, MultiLangEnumBridge desc, String returnType) {
        this.status = status;
        this.desc = desc;
        this.returnType = returnType;
    }

    public static ApplyStatus getEnumDesc(String statusVal) {

        try {
            // Example: "v" matches SUCCESS because case is ignored, while a null or unlisted code
            // matches nothing and yields NONE.
            return Arrays.asList(ApplyStatus.values()).stream().filter(i -> i.getStatus().equalsIgnoreCase(statusVal)).
                    findFirst().orElse(NONE);

        } catch (NumberFormatException e) {
            return ApplyStatus.NONE;
        }

    }

    public String getStatus() {
        return status;
    }

    public String getDesc() {
        // The description is loaded through the bridge on each call rather than stored as text.
        return this.desc.loadKDString();
    }

    public String getReturnType() {
        return returnType;
    }

}
