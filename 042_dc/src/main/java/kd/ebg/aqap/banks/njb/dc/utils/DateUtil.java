package kd.ebg.aqap.banks.njb.dc.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Conversions from Date to the java.time types, in the system's time zone.
 */
public class DateUtil {

    /**
     * This goes through the system time zone, so the day can differ from the UTC day near
     * midnight. A null date throws NullPointerException.
     */
    public static LocalDate dateTolocalDate(Date date) {
        return dateTolocalDateTime(date).toLocalDate();
    }

    public static LocalDateTime dateTolocalDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
