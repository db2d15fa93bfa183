/*
 * Builds the common form-body prefix: userId from the bank parameters and reqTime as the current
 * local time in 14-digit yyyyMMddHHmmss form. The prefix ends with '&' so callers can append their
 * first field directly.
 */
package kd.ebg.aqap.banks.xjnx.dc.service.util;

import java.time.LocalDateTime;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.LocalDateUtil;

public class Packer {
    public static String getHead(){
        String userId = RequestContextUtils.getBankParameterValue("userId");
        LocalDateTime reqTime = LocalDateTime.now();
        return "userId=" + userId + "&reqTime=" + LocalDateUtil.formatDate(reqTime,"yyyyMMddHHmmss") + "&";
    }
}
