package kd.ebg.aqap.banks.shrcb.dc.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The login password as the bank's login (0000) takes it in LoginPWD: Base64 text of its UTF-8
 * bytes. The bank login holds no key for it, so nothing else is applied.
 */
public class PasswordEncrypter {

    /**
     * Example: "pw1" becomes "cHcx". A null password throws NullPointerException.
     */
    public static String encrypt(String password) {
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }
}
