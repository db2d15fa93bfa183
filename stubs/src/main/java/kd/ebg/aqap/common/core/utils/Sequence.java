package kd.ebg.aqap.common.core.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform: serial numbers for bank messages, time-based and unique in this process.
 * Each is the current time followed by a counter, cut to the length its name gives.
 */
public class Sequence {
    private static final AtomicLong COUNTER = new AtomicLong();

    /** 20 digits: yyyyMMddHHmmss and a 6-digit counter. */
    public static String genSequence() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%06d", COUNTER.incrementAndGet() % 1_000_000);
    }

    /** 8 digits: HHmmss and a 2-digit counter. */
    public static String gen8Sequence() {
        return timed("HHmmss", 2);
    }

    /** 14 digits: yyMMddHHmmss and a 2-digit counter. */
    public static String gen14Sequence() {
        return timed("yyMMddHHmmss", 2);
    }

    /** 16 digits: yyMMddHHmmss and a 4-digit counter. */
    public static String gen16Sequence() {
        return timed("yyMMddHHmmss", 4);
    }

    /** The 16 digits of gen16Sequence as a number. */
    public static long gen16NumSequence() {
        return Long.parseLong(gen16Sequence());
    }

    /** 18 digits: yyyyMMddHHmmss and a 4-digit counter. */
    public static String gen18Sequence() {
        return timed("yyyyMMddHHmmss", 4);
    }

    private static String timed(String pattern, int counterDigits) {
        long modulus = (long) Math.pow(10, counterDigits);
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern))
                + String.format("%0" + counterDigits + "d", COUNTER.incrementAndGet() % modulus);
    }
}
