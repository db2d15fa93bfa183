package kd.ebg.egf.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * Stand-in for the platform: opens the certificates and keys it keeps for a customer. Version 0 is kept
 * as it is; a later version is DES (ECB, PKCS5 padding) under the first 8 bytes of the SHA-256 of
 * "customId:certId".
 */
public class DesUtil {
    public static byte[] decryptProxyCert(byte[] data, String customId, int version, String certId) {
        if (version == 0) {
            return data;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((customId + ":" + (certId == null ? "" : certId)).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 8), "DES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw EBExceiptionUtil.serviceException("cannot open the kept certificate: " + e.getMessage(), e);
        }
    }
}
