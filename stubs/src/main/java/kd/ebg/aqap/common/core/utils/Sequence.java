package kd.ebg.aqap.common.core.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the platform: serial numbers for bank messages, time-based and unique in this process. */
public class Sequence {
    private static final AtomicLong COUNTER = new AtomicLong();

    public static String genSequence() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%06d", COUNTER.incrementAndGet() % 1_000_000);
    }
}
