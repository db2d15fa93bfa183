/*
 * Formats the head timestamp and parses detail transaction times. Each call makes a new
 * SimpleDateFormat, because that class is not thread-safe and no instance is shared.
 */
package kd.ebg.aqap.banks.hbb.dc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 河北银行报文中的日期时间格式。
 */
public class DateUtils {

    /**
     * 报文头 ERPTrsTimestamp 的时间，如 2026-12-01 09:30:15
     */
    public static String getFormatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * 明细的交易日期与六位交易时间，以空格相连，如 20261201 093015
     */
    public static Date parseGLBTransTime(String transTime) {
        try {
            return new SimpleDateFormat("yyyyMMdd HHmmss").parse(transTime);
        } catch (ParseException e) {
            // A string that does not fit yyyyMMdd HHmmss becomes a service exception whose message
            // names the bad input, with the ParseException as its cause.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易时间格式有误：%s。",
                    "DateUtils_0", "ebg-aqap-banks-hbb-dc"), transTime), e);
        }
    }
}
