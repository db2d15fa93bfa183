/*
 * Pairs each bank operation with a string code and a localizable label, which getMsg loads through
 * the bridge on each call.
 */
package kd.ebg.aqap.banks.hrb.dc.util;

import kd.ebg.egf.common.framework.lang.MultiLangEnumBridge;

public enum StatusEnum {
    BALANCE_INFO("CBE001",new MultiLangEnumBridge("账户余额查询","StatusEnum_0","ebg-aqap-banks-hrb-dc")),
    DETAIL_INFO("CBE002",new MultiLangEnumBridge("交易明细查询","StatusEnum_1","ebg-aqap-banks-hrb-dc")),
    INNER_INFO("CBE003",new MultiLangEnumBridge("行内单笔转账","StatusEnum_2","ebg-aqap-banks-hrb-dc")),
    OUTER_INFO("CBE004",new MultiLangEnumBridge("跨行单笔转账","StatusEnum_3","ebg-aqap-banks-hrb-dc")),
    MULTI_INNER_INFO("CBE012",new MultiLangEnumBridge("行内批量转账","StatusEnum_4","ebg-aqap-banks-hrb-dc")),
    MULTI_OUTER_INFO("CBE013",new MultiLangEnumBridge("跨行批量转账","StatusEnum_5","ebg-aqap-banks-hrb-dc")),
    /**
     * Codes do not follow declaration order: CBE010 comes after CBE013, so an ordinal cannot stand
     * for a code.
     */
    QUERY_PAY_INFO("CBE010",new MultiLangEnumBridge("交易结果查询","StatusEnum_6","ebg-aqap-banks-hrb-dc"));

    private String Code;
    private MultiLangEnumBridge Msg;

    StatusEnum(String code, MultiLangEnumBridge message) {
        Code=code;
        Msg=message;
    }

    public String getCode() {
        return Code;
    }

    /**
     * Both setters change the shared constant, so every user of it sees the new value for the rest
     * of the run; they return this for chaining.
     */
    public StatusEnum setCode(String code) {
        Code = code;
        return  this;
    }

    /**
     * The label is loaded on every call rather than cached.
     */
    public String getMsg() {
        return Msg.loadKDString();
    }

    public StatusEnum setMsg(MultiLangEnumBridge msg) {
        Msg = msg;
        return  this;
    }
}
