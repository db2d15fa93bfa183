package kd.ebg.egf.common.utils.datetime;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.text.ParseException;
import java.util.Date;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform's date helpers; dates default to yyyyMMdd, date-times to yyyyMMddHHmmss. */
public class DateUtil {
    public static String formatDate(Date date) {
        return DateTimeUtils.format(date, "yyyyMMdd");
    }

    public static String formatDate(Date date, String pattern) {
        return DateTimeUtils.format(date, pattern);
    }

    public static String formatDate(LocalDate date, String pattern) {
        return date.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String formatDateTime(Date date) {
        return DateTimeUtils.format(date, "yyyyMMddHHmmss");
    }

    /** The date-time as a database timestamp text, yyyy-MM-dd HH:mm:ss. */
    public static String formatDate4Oracle(Date date) {
        return DateTimeUtils.format(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** Parses yyyyMMddHHmmss, or yyyyMMddHHmmssSSS where the text has milliseconds. */
    public static Date String2Date(String text) {
        return string2Date(text, text != null && text.trim().length() == 17 ? "yyyyMMddHHmmssSSS" : "yyyyMMddHHmmss");
    }

    public static Date string2Date(String text, String pattern) {
        try {
            return DateTimeUtils.parseDate(text, pattern);
        } catch (ParseException e) {
            throw EBExceiptionUtil.serviceException("not a date of " + pattern + ": " + text, e);
        }
    }

    public static boolean isSameDay(LocalDate first, LocalDate second) {
        return first != null && first.equals(second);
    }
}
