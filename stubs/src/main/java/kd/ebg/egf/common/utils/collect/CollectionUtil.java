package kd.ebg.egf.common.utils.collect;

import java.util.Collection;

/** Stand-in for the platform's collection helpers. */
public class CollectionUtil {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
