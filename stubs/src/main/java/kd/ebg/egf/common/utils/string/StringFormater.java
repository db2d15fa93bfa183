package kd.ebg.egf.common.utils.string;

import java.io.UnsupportedEncodingException;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform: pads texts to a length counted in bytes of a charset. */
public class StringFormater {
    /**
     * The text padded with the character to length bytes in the charset, in front when before is
     * true and behind otherwise; a text already longer is refused.
     */
    public static String formatLen(String text, int length, boolean before, char pad, String charset)
            throws UnsupportedEncodingException {
        int bytes = text.getBytes(charset).length;
        if (bytes > length) {
            throw EBExceiptionUtil.serviceException(String.format("\"%s\" is %d bytes, longer than %d", text, bytes, length));
        }
        String padding = String.valueOf(pad).repeat(length - bytes);
        return before ? padding + text : text + padding;
    }
}
