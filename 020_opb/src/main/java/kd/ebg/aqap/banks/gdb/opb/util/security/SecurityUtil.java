package kd.ebg.aqap.banks.gdb.opb.util.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * The operator password as the request header carries it: never in clear, but as the lower-case hex
 * SHA-256 digest of its UTF-8 bytes.
 */
public class SecurityUtil {

    public static String signPwd(String pwd) {
        if (pwd == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
