/*
 * Holds the bank's response codes for success, batch success and no detail records.
 */
package kd.ebg.aqap.banks.gyb.dc.helper;

public class GYB_DC_Util {
    public static final String RETURNSUCCESSCODE = "0000";//返回成功标识
    public static final String BATCHSUCCESSCODE = "RET2000";//批量操作成功
    public static final String NO_RETURN = "RET2003";// 明细无记录

    public static final String NOT_EXIST = "RET200RET300RET400";

}
