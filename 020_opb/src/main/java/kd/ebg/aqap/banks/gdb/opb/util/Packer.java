/*
 * Builds the common request Header that both payment classes put in front of their Body. Customer
 * number, app id and operator come from the bank parameters of the current request context. The
 * date, time and sequence number are created fresh on each call, so every request gets a new
 * header.
 */
package kd.ebg.aqap.banks.gdb.opb.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.UUID;

import kd.ebg.aqap.banks.gdb.opb.util.security.SecurityUtil;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.net.NetUtil;

public class Packer {

    public static JSONObject createHeader(String transCode) {
        JSONObject header = new JSONObject();
        header.put("entCstNo", RequestContextUtils.getBankParameterValue("cst_no"));
        header.put("tranDate", DateTimeUtils.format(new Date(), "yyyyMMdd"));
        header.put("tranTime", DateTimeUtils.format(new Date(), "HHmmss"));
        // A UUID string has 36 characters; removing its four hyphens leaves a 32-character hex
        // sequence number.
        header.put("seqNo", UUID.randomUUID().toString().replace("-", ""));
        header.put("resdFlag", "N");
        header.put("appId",RequestContextUtils.getBankParameterValue("app_id"));
        header.put("tradeCode", transCode);
        header.put("entUserId",RequestContextUtils.getBankParameterValue("op_no"));
        // The configured op_pd value is passed through SecurityUtil.signPwd, and the result goes
        // into the password field.
        String pwd = RequestContextUtils.getBankParameterValue("op_pd");
        header.put("password", SecurityUtil.signPwd(pwd));
        // The MAC address is read from the local host on every call.
        header.put("macAddr", NetUtil.getMacAddress(NetUtil.getLocalhost()));
        return header;
    }
}
