package kd.ebg.aqap.banks.hlbrcb.cmp.utils;

import java.nio.charset.Charset;

/**
 * Encoding of text for fixed-width records, whose field widths are counted in bytes.
 */
public class EncodingUtil {

    /**
     * The bytes of the text in the named charset.
     */
    public static byte[] encode(String text, String encoding) {
        // An unknown charset name throws. The byte count of non-ASCII text depends on the charset,
        // which is why fixed widths are checked on the result.
        return text.getBytes(Charset.forName(encoding));
    }
}
