/*
 * Transaction codes sent as TRAN_CODE in the message HEAD, and as BSN_CODE in the payment query,
 * for each bank interface.
 */
package kd.ebg.aqap.banks.crbc.dc.service.utils;

public class Constants {


    public static String TODAY_BALANCE = "200001";   //当前余额(实时)查询
    public static String HIS_BALANCE = "200002";    //历史日终余额查询

    public static String TODAY_DETAIL = "200004";  //当日明细
    public static String HISTORY_DETAIL = "200005";  //历史明细


    public static String SAME_BANK_COMPANY_PAYMENT = "300001";   //对公单笔同城转账接口
    public static String OTHER_BANK_COMPANY_PAYMENT = "300002";   //对公单笔异地转账接口
    public static String COMPANY_PAYMENT_QUERY = "400001";    //单笔付款状态查询

    /**
     * The batch payment code is also sent as BSN_CODE in the individual payment query.
     */
    public static String INDIVIDUAL_PAYMENT = "300005";   //电子渠道批量付款接口
    public static String INDIVIDUAL_PAYMENT_QUERY = "400002";   //对私付款查询

}
