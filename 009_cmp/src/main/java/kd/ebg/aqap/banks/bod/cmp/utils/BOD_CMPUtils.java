package kd.ebg.aqap.banks.bod.cmp.utils;

import kd.ebg.egf.common.utils.string.StringUtils;

public class BOD_CMPUtils {

    /**
     * Drops the 12-character frame (10-digit length and "00") before the XML; an empty reply gives "".
     */
    public static String parseRecvMsg(String input) {
        if (StringUtils.isEmpty(input)) {
            return "";
        }
        return input.substring(12);
    }
}
