package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's distributed lock: a lock of this process, one per key, held by the
 * DLock that took it (not reentrant, as another node's holder would not be).
 */
public class DLock {
    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    /** The lock of the key; the description says what it guards. */
    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /** Takes the lock if no one holds it, without waiting. */
    public boolean tryLock() {
        return HOLDERS.putIfAbsent(key, this) == null;
    }

    /** Lets the lock go, if this one holds it. */
    public void unlock() {
        HOLDERS.remove(key, this);
    }
}
