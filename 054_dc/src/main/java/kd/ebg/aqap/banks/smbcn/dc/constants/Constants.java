/*
 * Holds the bank transaction codes for five services. The two balance services put their code in
 * each request and return it from getBizCode.
 */
package kd.ebg.aqap.banks.smbcn.dc.constants;

public class Constants {

    /**
     * 当日余额
     */
    public static final String BALANCE_TRANSCODE = "h2h.001.001";

    /**
     * 历史余额
     */
    public static final String HISTORY_BALANCE_TRANSCODE = "h2h.001.002";

    /**
     * 明细接口
     */
    public static final String DETAIL_TRANSCODE = "h2h.001.003";

    /**
     * 付款接口
     */
    public static final String PAY_TRANSCODE = "h2h.002.001";

    /**
     * 付款查询接口
     */
    public static final String QUERY_PAY_TRANSCODE = "h2h.002.002";

}
