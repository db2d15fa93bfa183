package kd.ebg.egf.common.utils.crypto;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform's hex helpers, over commons-codec. */
public class HexUtil {
    /** Lower-case hex. */
    public static String encodeHexStr(byte[] data) {
        return Hex.encodeHexString(data);
    }

    public static byte[] decodeHex(String hex) {
        try {
            return Hex.decodeHex(hex.trim());
        } catch (DecoderException e) {
            throw EBExceiptionUtil.serviceException("not hex: " + e.getMessage(), e);
        }
    }
}
