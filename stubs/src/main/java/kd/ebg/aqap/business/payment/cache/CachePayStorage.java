package kd.ebg.aqap.business.payment.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the platform's payment cache (a distributed cache there): submit locks, in memory. */
public class CachePayStorage {
    /** How long a submit lock holds. */
    private static final long LOCK_MILLIS = 10 * 60 * 1000L;

    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    /** Whether a submit under that key is locked; if not, locks it now and answers false. */
    public static boolean checkSubmitLock(String key) {
        long now = System.currentTimeMillis();
        boolean[] held = {true};
        LOCKS.compute(key, (k, until) -> {
            if (until != null && until > now) {
                return until;
            }
            held[0] = false;
            return now + LOCK_MILLIS;
        });
        return held[0];
    }
}
