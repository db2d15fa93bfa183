/*
 * Reads the return code and message from a reply Header in one of two ways. One parseHeader throws
 * a service exception when the code is not "000000". The other only wraps the code and message in
 * a BankResponse, so the payment classes can map a failed header to a state instead of an
 * exception.
 */
package kd.ebg.aqap.banks.gdb.opb.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;

public class Parser {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(Parser.class);

    /**
     * The compare ignores case and accepts only "000000". Any other code, including null, is
     * logged at info level with bizName and then thrown as a formatted service exception.
     */
    public static void parseHeader(JSONObject rspHeader, String bizName) {
        String sysRetCode = rspHeader.getString("sysRetCode");
        String sysRetInfo = rspHeader.getString("sysRetInfo");
        if (!"000000".equalsIgnoreCase(sysRetCode)) {
            String errorMsg = String.format(ResManager.loadKDString("本次%1$s业务失败，异常返回码:%2$s,异常信息：%3$s", "Parser_3", "ebg-aqap-banks-gdb-opb"),
                    bizName, sysRetCode, sysRetInfo);
            logger.info(errorMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
    }

    public static BankResponse parseHeader(JSONObject rspHeader) {
        String sysRetCode = rspHeader.getString("sysRetCode");
        String sysRetInfo = rspHeader.getString("sysRetInfo");
        // No check is made here, and a null code or message is passed into the BankResponse as it
        // is.
        return new BankResponse(sysRetCode, sysRetInfo);
    }

}
