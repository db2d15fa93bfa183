/*
 * Holds the service ids placed in request heads, the bank version id, and the response code that
 * the detail and payment classes compare replies against.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.constant;

public class CodeConstant {
    public static final String SERVICE_ID_BALANCE = "200108";//批量账户余额查询
    public static final String SERVICE_ID_DETAIL = "200110";//批量账户明细查询
    public static final String SERVICE_ID_PAY = "300006";//批量对外支付
    public static final String SERVICE_ID_PAY_QUERY = "200112";//批量支付结果查询
    public static final String SERVICE_ID_PAY_DETAIL_QUERY = "200202";//批量转账明细结果查询
    public static final String BANK_VERSION_ID = "LZCCB_DC";//银行版本号
    /**
     * The success check compares the whole code as a string, so any other value counts as not
     * successful.
     */
    public static final String BANK_RES_SUCCESS = "0_0000";
}
