package kd.ebg.aqap.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Stand-in for the platform: amounts from and to the text of bank messages. */
public class BigDecimalHelper {
    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return a.add(b);
    }

    public static BigDecimal add(String a, String b) {
        return add(str2BigDecimal(a), str2BigDecimal(b));
    }

    /** a / b to 2 decimals, half up (e.g. cents to yuan). */
    public static BigDecimal div(BigDecimal a, BigDecimal b) {
        return a.divide(b, 2, RoundingMode.HALF_UP);
    }

    public static BigDecimal div(String a, String b) {
        return div(str2BigDecimal(a), str2BigDecimal(b));
    }

    /** The amount to 2 decimals, half up, without exponent, e.g. "1200.50". */
    public static String plain2(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The amount a text gives, thousands separators and blanks left out, e.g. " 1,200.5" is 1200.5. */
    public static BigDecimal str2BigDecimal(String text) {
        return new BigDecimal(text.replace(",", "").trim());
    }

    /**
     * A balance's text as an amount; an empty or missing text gives null where emptyAllowed, and fails
     * otherwise.
     */
    public static BigDecimal str2BigDecimalForBalance(String text, boolean emptyAllowed) {
        if (text == null || text.trim().isEmpty()) {
            if (emptyAllowed) {
                return null;
            }
            throw new NumberFormatException("the balance is empty");
        }
        return str2BigDecimal(text);
    }
}
