package kd.ebg.aqap.common.framework.utils;

import java.util.Currency;
import java.util.Locale;

/** Stand-in for the platform: currency codes to ISO 4217, from the JDK's currency table. */
public class CurrencyUtils {
    /** Whether the code is an ISO 4217 alphabetic code, e.g. "CNY". */
    public static boolean isISOCurrency(String code) {
        if (code == null || !code.matches("[A-Za-z]{3}")) {
            return false;
        }
        try {
            Currency.getInstance(code.toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The ISO 4217 alphabetic code of a currency code: an ISO code as it is, a numeric ISO code (e.g.
     * "156") or "RMB" as their alphabetic code; null where none fits.
     */
    public static String convert2Iso(String code) {
        if (code == null) {
            return null;
        }
        String trimmed = code.trim();
        if (isISOCurrency(trimmed)) {
            return trimmed.toUpperCase(Locale.ROOT);
        }
        if ("RMB".equalsIgnoreCase(trimmed)) {
            return "CNY";
        }
        if (trimmed.matches("\\d{1,3}")) {
            int numeric = Integer.parseInt(trimmed);
            for (Currency currency : Currency.getAvailableCurrencies()) {
                if (currency.getNumericCode() == numeric) {
                    return currency.getCurrencyCode();
                }
            }
        }
        return null;
    }

    /** As convert2Iso(code); the platform's per-customer code tables are not held by the stand-in. */
    public static String convert2Iso(String code, String bankVersionID, String customerID) {
        return convert2Iso(code);
    }
}
