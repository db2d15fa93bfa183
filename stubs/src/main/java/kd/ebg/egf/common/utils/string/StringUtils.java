package kd.ebg.egf.common.utils.string;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/** Stand-in for the platform's string helpers. */
public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean equals(String first, String second) {
        return Objects.equals(first, second);
    }

    public static boolean equalsIgnoreCase(String first, String second) {
        return first == null ? second == null : first.equalsIgnoreCase(second);
    }

    /** The non-empty texts joined by single spaces. */
    public static String catWithSpace(String... texts) {
        StringBuilder joined = new StringBuilder();
        for (String text : texts) {
            if (!isEmpty(text)) {
                joined.append(joined.length() > 0 ? " " : "").append(text);
            }
        }
        return joined.toString();
    }

    /**
     * The text's fields between each separator (taken literally), empty ones kept, trailing ones too, as
     * fixed-position record readers count on; null for a null text.
     */
    public static String[] split(String text, String separator) {
        return text == null ? null : text.split(Pattern.quote(separator), -1);
    }

    public static String[] split2Lines(String text) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines.toArray(new String[0]);
    }

    /** UTF-8 bytes as text. */
    public static String byteToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }
}
