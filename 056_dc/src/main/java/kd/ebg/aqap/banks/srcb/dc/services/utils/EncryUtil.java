/*
 * Encrypts a request string with SM2 through BouncyCastle under the bank's encryption public key
 * from GetStore, and returns the ciphertext as a hex string.
 */
package kd.ebg.aqap.banks.srcb.dc.services.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.crypto.HexUtil;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class EncryUtil {

    public static EBGLogger logger = EBGLogger.getInstance().getLogger(EncryUtil.class);

    //公钥加密
    public static String encry(String request) {
        byte[] requestBytes = request.getBytes(StandardCharsets.UTF_8);
        String bankEncryKey = GetStore.getBankEncryKey();
        Cipher cipher;
        byte[] encrypted;
        try {
            cipher = Cipher.getInstance("SM2", new BouncyCastleProvider());
            // Whitespace is removed from the stored key text so that a key stored with spaces or
            // line breaks still hex-decodes.
            cipher.init(Cipher.ENCRYPT_MODE, KeyUtil.generatePublicKey("SM2",HexUtil.decodeHex(bankEncryKey.replaceAll("\\s", ""))));
            // The whole request is fed in one update call, and doFinal then produces the complete
            // ciphertext.
            cipher.update(requestBytes);
            encrypted = cipher.doFinal();
        } catch (Exception e) {
            logger.error("报文加密异常",e);
            // Any failure is logged and rethrown as a service exception, so the method never
            // returns null.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("报文加密异常","EncryUtil_0","ebg-aqap-banks-srcb-dc"),e);
        }
        // Hex encoding doubles the length: for example, 100 ciphertext bytes become 200
        // characters.
        String result = HexUtil.encodeHexStr(encrypted);
        return result;
    }
}
