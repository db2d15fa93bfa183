/*
 * Compact date-time and date patterns, with no separators between fields.
 */
package kd.ebg.aqap.banks.lzccb.dc.service.constant;

public class DateTimeConstant {
    public static final String DATE_TIME_FORMATTER_PATTERN = "yyyyMMddHHmmss";
    public static final String DATE_FORMATTER_PATTERN = "yyyyMMdd";
}
