package kd.ebg.aqap.banks.icbcasia.dc.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants of the bank's open API.
 */
public class Constants {

    /**
     * The bank's currency codes, as statement lines carry them (thCurrency), to ISO currency codes.
     */
    public static final Map<String, String> CURRENCYMAP = new HashMap<>(16);

    static {
        // Keys are the three-digit codes exactly as sent, leading zeros included. A code not
        // listed here gets null from the map.
        CURRENCYMAP.put("001", "CNY");
        CURRENCYMAP.put("012", "GBP");
        CURRENCYMAP.put("013", "HKD");
        CURRENCYMAP.put("014", "USD");
        CURRENCYMAP.put("015", "CHF");
        CURRENCYMAP.put("018", "SGD");
        CURRENCYMAP.put("027", "JPY");
        CURRENCYMAP.put("028", "CAD");
        CURRENCYMAP.put("029", "AUD");
        CURRENCYMAP.put("038", "EUR");
    }
}
