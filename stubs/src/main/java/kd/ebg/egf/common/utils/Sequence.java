package kd.ebg.egf.common.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the platform's sequence numbers: digits of the current time followed by a counter of this process. */
public class Sequence {
    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());

    /** yyyyMMddHHmmssSSS and a 3-digit counter. */
    public static String genSequence() {
        return now("yyyyMMddHHmmssSSS") + next(1000, "%03d");
    }

    /** yyMMddHHmmss and a 4-digit counter. */
    public static String gen16Sequence() {
        return now("yyMMddHHmmss") + next(10000, "%04d");
    }

    /** yyMMddHHmmss and a 6-digit counter. */
    public static String gen18Sequence() {
        return kd.ebg.egf.common.framework.frame.Sequence.gen18Sequence();
    }

    /** An 8-digit counter. */
    public static String gen8Sequence() {
        return kd.ebg.egf.common.framework.frame.Sequence.gen8Sequence();
    }

    private static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    private static String next(long size, String format) {
        return String.format(format, COUNTER.incrementAndGet() % size);
    }
}
