package kd.ebg.egf.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;

/** Stand-in for the platform: reads a stored secret with its bytes decoded. */
public class CipherInfoUtil {
    public static CipherInfo getCipherInfo(String stored) {
        CipherInfo info = new AESCipherSecurity().getCipherInfo(stored);
        info.setFileBytes(Base64.getMimeDecoder().decode(info.getCipherData()));
        return info;
    }

    /** The secret's bytes as UTF-8 text. */
    public static String getKey(byte[] content) {
        return new String(content, StandardCharsets.UTF_8);
    }
}
