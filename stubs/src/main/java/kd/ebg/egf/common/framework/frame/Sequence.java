package kd.ebg.egf.common.framework.frame;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's sequence numbers: digits of the current time followed by a counter of
 * this process. Counters start from the time of the first use, so numbers of different runs seldom
 * repeat; within a run they repeat only after the counter's width is used up.
 */
public class Sequence {
    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /** yyMMddHHmmss and a 6-digit counter. */
    public static String gen18Sequence() {
        return now("yyMMddHHmmss") + next(6);
    }

    /** An 8-digit counter. */
    public static String gen8Sequence() {
        return next(8);
    }

    /** yyyyMMddHHmmss and a 6-digit counter. */
    public static String genDateTimeAnd6NumSequence() {
        return now("yyyyMMddHHmmss") + next(6);
    }

    /** The next number of the counter, as its last length digits. */
    public static String getAutoincrementNumber(int length) {
        return next(length);
    }

    /** The next number of the counter of that width, which goes round to 1 after the largest. */
    public static String getAutoincrementNumberWithCycle(int length) {
        long size = pow10(length);
        long value = COUNTERS.computeIfAbsent("#" + length, k -> new AtomicLong(seed(size)))
                .updateAndGet(v -> v + 1 >= size ? 1 : v + 1);
        return pad(value, length);
    }

    /** The prefix and the next number of that prefix's own counter, as its last length digits. */
    public static String getUniqueincrementNumber(int length, String prefix) {
        long size = pow10(length);
        long value = COUNTERS.computeIfAbsent(prefix, k -> new AtomicLong(seed(size))).incrementAndGet();
        return prefix + pad(value % size, length);
    }

    private static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    private static String next(int length) {
        return pad(COUNTER.incrementAndGet() % pow10(length), length);
    }

    private static long seed(long size) {
        return System.currentTimeMillis() / 1000 % size;
    }

    private static long pow10(int length) {
        long size = 1;
        for (int i = 0; i < length && size <= Long.MAX_VALUE / 10; i++) {
            size *= 10;
        }
        return size;
    }

    private static String pad(long value, int length) {
        StringBuilder digits = new StringBuilder(Long.toString(value));
        while (digits.length() < length) {
            digits.insert(0, '0');
        }
        return digits.toString();
    }
}
