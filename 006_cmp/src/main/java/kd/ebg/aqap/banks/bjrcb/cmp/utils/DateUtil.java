package kd.ebg.aqap.banks.bjrcb.cmp.utils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    /** The date as a local date-time in this machine's time zone. */
    public static LocalDateTime dateTolocalDateTime(Date date) {
        // The result depends on the host's time zone. A null date throws.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
