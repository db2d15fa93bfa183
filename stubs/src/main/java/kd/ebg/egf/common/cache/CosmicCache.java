package kd.ebg.egf.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Stand-in for the platform's shared cache: an in-memory map whose entries expire. */
public class CosmicCache {
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private static final class Entry {
        final String value;
        final long expiresAt;

        Entry(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }

        boolean alive() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    /** The value, or null when there is none or it has expired. */
    public static String get(String key) {
        Entry entry = ENTRIES.get(key);
        if (entry != null && !entry.alive()) {
            ENTRIES.remove(key, entry);
            return null;
        }
        return entry == null ? null : entry.value;
    }

    /** Keeps the value for the given time unless a live value is already there. */
    public static void putIfAbsentWithExpire(String key, String value, int time, TimeUnit unit) {
        Entry fresh = new Entry(value, System.currentTimeMillis() + unit.toMillis(time));
        ENTRIES.compute(key, (k, old) -> old != null && old.alive() ? old : fresh);
    }

    public static void delete(String key) {
        ENTRIES.remove(key);
    }
}
