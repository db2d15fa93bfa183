package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/** Stand-in for the platform's distributed cache: one region, in memory, whose entries expire. */
public class DistributeSessionlessCache {
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    /** Keeps the value for the given time. */
    public void put(String key, Object value, int time, TimeUnit unit) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(time)});
    }

    /** The value, or null when there is none or it has expired. */
    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry != null && System.currentTimeMillis() >= (Long) entry[1]) {
            entries.remove(key, entry);
            return null;
        }
        return entry == null ? null : entry[0];
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
