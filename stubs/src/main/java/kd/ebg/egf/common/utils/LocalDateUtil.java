package kd.ebg.egf.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform's java.time helpers; dates default to yyyyMMdd, date-times to yyyyMMddHHmmss. */
public class LocalDateUtil {
    private static final String DATE = "yyyyMMdd";
    private static final String DATE_TIME = "yyyyMMddHHmmss";

    public static LocalDate date2LocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static LocalDateTime date2LocalDateTime(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    public static String formatDate(LocalDate date) {
        return formatDate(date, DATE);
    }

    public static String formatDate(LocalDate date, String pattern) {
        return date.format(DateTimeFormatter.ofPattern(pattern));
    }

    /** The date part, yyyyMMdd. */
    public static String formatDate(LocalDateTime dateTime) {
        return formatDate(dateTime, DATE);
    }

    public static String formatDate(LocalDateTime dateTime, String pattern) {
        return dateTime.format(DateTimeFormatter.ofPattern(pattern));
    }

    public static String formatLocalDateTime(LocalDateTime dateTime, String pattern) {
        return dateTime.format(DateTimeFormatter.ofPattern(pattern));
    }

    /** A yyyyMMdd date; the date of a longer yyyyMMddHHmmss text. */
    public static LocalDate parserDate(String text) {
        String trimmed = text.trim();
        return parserDate(trimmed.length() > DATE.length() ? trimmed.substring(0, DATE.length()) : trimmed, DATE);
    }

    public static LocalDate parserDate(String text, String pattern) {
        try {
            return LocalDate.parse(text.trim(), DateTimeFormatter.ofPattern(pattern));
        } catch (DateTimeParseException e) {
            throw EBExceiptionUtil.serviceException("not a date of " + pattern + ": " + text, e);
        }
    }

    /** A yyyyMMddHHmmss date-time; a yyyyMMdd date is the start of its day. */
    public static LocalDateTime parseDateTime(String text) {
        String trimmed = text.trim();
        return trimmed.length() == DATE.length() ? parserDate(trimmed).atStartOfDay() : parseDateTime(trimmed, DATE_TIME);
    }

    public static LocalDateTime parseDateTime(String text, String pattern) {
        try {
            return LocalDateTime.parse(text.trim(), DateTimeFormatter.ofPattern(pattern));
        } catch (DateTimeParseException e) {
            throw EBExceiptionUtil.serviceException("not a date-time of " + pattern + ": " + text, e);
        }
    }
}
