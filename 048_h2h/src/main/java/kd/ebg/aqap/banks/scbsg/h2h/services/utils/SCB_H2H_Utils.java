package kd.ebg.aqap.banks.scbsg.h2h.services.utils;

public class SCB_H2H_Utils {

    /**
     * The text cut to at most length characters (pain.001 names are Max140Text); null stays null.
     */
    public static String formatStringByLength(String value, int length) {
        if (value == null || value.length() <= length) {
            return value;
        }
        // With length 140, a 150-character name keeps its first 140 characters.
        return value.substring(0, length);
    }
}
