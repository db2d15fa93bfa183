package kd.ebg.aqap.banks.cdb.dc.utils;

/**
 * Message helpers shared by the signing and the payment packers.
 */
public class CommonUtils {

    /**
     * The XML on one line: line breaks and the blanks between tags removed, ends trimmed, so the text
     * that is signed is the text that is sent.
     */
    public static String xmlToStrTrim(String xml) {
        if (xml == null) {
            return null;
        }
        // Example: <a>\n  <b> x </b></a> gives <a><b> x </b></a>. A line break inside text is
        // dropped as well.
        return xml.replaceAll("[\r\n]", "").replaceAll(">\\s+<", "><").trim();
    }
}
