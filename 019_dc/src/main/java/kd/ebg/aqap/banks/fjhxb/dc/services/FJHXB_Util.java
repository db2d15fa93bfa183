/*
 * Holds the shared reply codes and markers used by the parsers, plus a lookup that classifies a
 * bank code as a failure.
 */
package kd.ebg.aqap.banks.fjhxb.dc.services;

/**
 * 接口函数相关的一些通用参数Util类
 */
public class FJHXB_Util {
    public static String SUCCESS_CODE = "000000"; //成功标志
    public static String SUCCESS_CODE2 = "0000";
    public static String TIMEOUT_CODE = "000001"; // 超时标志
    public static String KD_FLAG = "KD@"; //附言标识，当且仅当附言中包含这标识时，明细中PayBankDetailSeqID有取值
    public static String FAIL_CODE = "999999"; //失败标志

    public static String OUT_TIME_CODE = "validation.errormsg";// 超时返回代码
    static String[] failedCodes = new String[] {"5001", "5002", "5003", "5004", "B2E001", "B2E0017","B2E0018","B2E0019","B2E0020","B2E0021","B2E0022","B2E0023","B2E0024","B2E0025","B2E0026","B2E0027","B2E0028","B2E0029","B2E0030","B2E0031","B2E0032","B2E0033","B2E0034","B2E0035","B2E0036","B2E0038", "B2E0040", "B2E0041","B2E0042","B2E0043", "99999"};
    /**
     * The match against failedCodes is exact and case-sensitive. Null, or any code not in the
     * list, returns false; for example, "B2E0037" is not listed.
     */
    public static boolean isFailed(String code){
        for (String failedCode : failedCodes) {
            if (failedCode.equals(code)) return true;
        }
        return false;
    }
}
