package kd.ebg.aqap.banks.srcb.dc.services;

/**
 * Reads the bank's replies once decrypted.
 */
public class Parser {

    /**
     * A decrypted reply is laid out as SmUtil.sign lays out a request: the signature's length in 8
     * digits, the hex signature, then the XML. The XML alone is returned.
     */
    public static String getRealResponseMsg(String decry) {
        // Example: "00000004ABCD<x/>" has len 4 and gives "<x/>".
        int len = Integer.parseInt(decry.substring(0, 8));
        return decry.substring(8 + len);
    }
}
