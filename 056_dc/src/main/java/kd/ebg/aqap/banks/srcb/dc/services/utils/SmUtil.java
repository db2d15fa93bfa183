/*
 * Signs outgoing messages and verifies incoming ones with SM2. Both directions use the same
 * framing: an 8-digit zero-padded length, then the signature in hex, then the message. sign uses
 * the customer private key and verify uses the bank public key, both loaded from GetStore on every
 * call.
 */
package kd.ebg.aqap.banks.srcb.dc.services.utils;

import kd.ebg.egf.common.utils.crypto.HexUtil;
import kd.ebg.egf.common.utils.string.StrUtil;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;

public class SmUtil {

    public static final String SM2_CURVE_NAME = "sm2p256v1";
    /**
     * SM2椭圆曲线公钥匙参数
     * 由于SM2算法使用256位的素数域，因此该参数固定
     */
    public static final ECDomainParameters SM2_DOMAIN_PARAMS = BCUtil.toDomainParams(GMNamedCurves.getByName(SM2_CURVE_NAME));
    private static final int RS_LEN = 32;

    //使用私钥签名
    public static String sign(String message) {
        String sm2PrivateKey = GetStore.getSm2PrivateKey();
        sm2PrivateKey = StrUtil.removeAll(sm2PrivateKey, ' ');
        SM2 sm2 = SmUtil.sm2(HexUtil.decodeHex(sm2PrivateKey), null);
        byte[] sign = sm2.sign(message.getBytes());
        String signHexStr = HexUtil.encodeHexStr(sign);
        // The length counts hex characters: a 128-character signature gives the prefix "00000128".
        String len = StrUtil.padPre(String.valueOf(signHexStr.length()), 8, '0');
        // The message is appended after the prefix and the signature.
        return len + signHexStr + message;
    }

    //使用公钥验签
    public static boolean verify(String message) {
        String sm2BankPublicKey = GetStore.getSm2BankPublicKey();
        sm2BankPublicKey = StrUtil.removeAll(sm2BankPublicKey, ' ');
        SM2 sm2 = SmUtil.sm2(null, HexUtil.decodeHex(sm2BankPublicKey));
        // The first 8 characters give the signature length. With "00000128", characters 8 to 135
        // are the signature and everything from 136 on is the message that was signed.
        int len = Integer.parseInt(message.substring(0, 8));
        String sign = message.substring(8, len + 8);
        String realMessage = message.substring(8 + len);
        // Both sides use message.getBytes() in the default charset, so sign and verify must run
        // with matching platform encodings.
        return sm2.verify(realMessage.getBytes(), HexUtil.decodeHex(sign));
    }

    public static SM2 sm2(byte[] privateKey, byte[] publicKey) {
        return new SM2(privateKey, publicKey);
    }


}
