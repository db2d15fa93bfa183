/*
 * Decrypts a bank response using SM2 through BouncyCastle and the customer's decryption private
 * key from GetStore. The result is returned as UTF-8 text.
 */
package kd.ebg.aqap.banks.srcb.dc.services.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.crypto.HexUtil;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DecryUtil {

    public static EBGLogger logger = EBGLogger.getInstance().getLogger(DecryUtil.class);

    public static String decry(String response) {
        logger.info("解密前报文:{}",response);
        // The first 8 characters are dropped; only the remainder is hex-decoded and decrypted. A
        // response shorter than 8 characters throws before any key is loaded.
        response = response.substring(8);
        String customDecryKey = GetStore.getCustomDecryKey();
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("SM2", new BouncyCastleProvider());
            // Whitespace is stripped from the stored hex key text before it is decoded into an SM2
            // private key.
            cipher.init(Cipher.DECRYPT_MODE, KeyUtil.generatePrivateKey("SM2",HexUtil.decodeHex(customDecryKey.replaceAll("\\s", ""))));
            byte[] decrypted = cipher.doFinal(HexUtil.decodeHex(response));
            String decryptStr = new String(decrypted,StandardCharsets.UTF_8);
            logger.info("深圳农商行解密后的报文:{}",decryptStr);
            return decryptStr;
        } catch (Exception e) {
            logger.error("深圳农商行解密报文异常",e);
            // Any key, hex or cipher failure is logged and rethrown as a service exception with
            // the cause attached.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("深圳农商行解密报文异常。","DecryUtil_0","ebg-aqap-banks-srcb-dc"),e);
        }
    }
}
