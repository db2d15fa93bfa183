/*
 * Converts java.util.Date values to java.time dates using the JVM's default time zone.
 */
package kd.ebg.aqap.banks.hzyq.dc.service.helper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {
    /**
     * Date 按系统时区转为 LocalDate
     */
    public static LocalDate dateTolocalDate(Date date) {
        // The resulting day depends on that zone: an instant at 23:30 UTC falls on the next day in
        // UTC+8. A null date throws NullPointerException.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Date 按系统时区转为 LocalDateTime
     */
    public static LocalDateTime dateTolocalDateTime(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
    }
}
