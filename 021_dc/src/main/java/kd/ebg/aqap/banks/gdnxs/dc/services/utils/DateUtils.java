package kd.ebg.aqap.banks.gdnxs.dc.services.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Dates as the bank writes them: yyyyMMdd, and a transaction time yyyyMMddHHmmss.
 */
public class DateUtils {

    /** The date as yyyyMMdd. */
    public static String getDate(LocalDate date) {
        return date.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /**
     * A transaction's date and time joined, e.g. "20261201" + "093015"; separators are dropped and a
     * date without a time is taken at midnight.
     */
    public static LocalDateTime parseGLBTransTime(String dateTime) {
        // Every non-digit is dropped, so "2026-12-01 09:30:15" becomes "20261201093015".
        String digits = dateTime.replaceAll("\\D", "");
        // Only an 8-digit date is padded to midnight. Any other length short of 14 digits makes
        // the parse throw DateTimeParseException.
        if (digits.length() == 8) {
            digits += "000000";
        }
        return LocalDateTime.parse(digits, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }
}
