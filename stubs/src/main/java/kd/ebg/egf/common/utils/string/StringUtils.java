package kd.ebg.egf.common.utils.string;

/** Stand-in for the platform's string helpers. */
public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
