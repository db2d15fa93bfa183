package kd.ebg.egf.common.utils.datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Stand-in for the platform's date and time helpers over java.util.Date. */
public class DateTimeUtils {
    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** yyyyMMdd. */
    public static String formatDate(Date date) {
        return format(date, "yyyyMMdd");
    }

    /** HHmmss. */
    public static String formatTime(Date date) {
        return format(date, "HHmmss");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }
}
