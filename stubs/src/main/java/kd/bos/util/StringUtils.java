package kd.bos.util;

/** Stand-in for the platform's string helpers. */
public class StringUtils {
    /** True for null, empty or whitespace only. */
    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
