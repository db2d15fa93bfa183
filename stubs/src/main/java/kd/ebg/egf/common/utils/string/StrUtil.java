package kd.ebg.egf.common.utils.string;

/** Stand-in for the platform's short string helpers. */
public class StrUtil {
    /** The text with the character put in front until it is length long. */
    public static String padPre(String text, int length, char pad) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < length) {
            padded.insert(0, pad);
        }
        return padded.toString();
    }

    public static String removeAll(String text, char remove) {
        return text == null ? null : text.replace(String.valueOf(remove), "");
    }
}
