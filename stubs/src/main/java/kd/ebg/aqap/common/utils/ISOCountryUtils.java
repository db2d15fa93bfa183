package kd.ebg.aqap.common.utils;

import java.util.Locale;
import java.util.MissingResourceException;

import kd.ebg.egf.common.framework.bank.info.CountryISOCode;

/** Stand-in for the platform: the ISO 3166 country table, from the JDK's locale data. */
public class ISOCountryUtils {
    private static final ISOCountryUtils INSTANCE = new ISOCountryUtils();

    public static ISOCountryUtils getInstance() {
        return INSTANCE;
    }

    /** The country of an alpha-2 or alpha-3 code (any case), or null. */
    public CountryISOCode getCountryInfo(String code) {
        if (code == null) {
            return null;
        }
        String wanted = code.trim().toUpperCase(Locale.ROOT);
        for (String alpha2 : Locale.getISOCountries()) {
            if (alpha2.equals(wanted) || wanted.equals(alpha3(alpha2))) {
                return new CountryISOCode(alpha2);
            }
        }
        return null;
    }

    /** The country of an English or Chinese name (e.g. "Singapore", "新加坡"), or null. */
    public CountryISOCode getCountryInfoByName(String name) {
        if (name == null) {
            return null;
        }
        String wanted = name.trim();
        for (String alpha2 : Locale.getISOCountries()) {
            Locale country = new Locale("", alpha2);
            if (wanted.equalsIgnoreCase(country.getDisplayCountry(Locale.ENGLISH))
                    || wanted.equals(country.getDisplayCountry(Locale.SIMPLIFIED_CHINESE))) {
                return new CountryISOCode(alpha2);
            }
        }
        return null;
    }

    private static String alpha3(String alpha2) {
        try {
            return new Locale("", alpha2).getISO3Country();
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
