/*
 * Wraps Bouncy Castle for the Chinese national algorithms: random 16-byte SM4 keys, SM4 through a
 * transformation the caller names, SM2 encryption and decryption on sm2p256v1, SM3withSM2 signing
 * and checking, and keys built from raw numbers. The provider, curve parameters and one
 * SecureRandom are static and shared by every call. Failures become service exceptions, except
 * that signing passes its checked exceptions to the caller and a malformed signature makes verify
 * return false.
 */
package kd.ebg.aqap.banks.boc.opa.services.utils;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jcajce.spec.SM2ParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

/**
 * 国密算法：SM2（曲线 sm2p256v1，密文 C1C3C2，C1 带 0x04 前缀）加解密、SM3withSM2 签名验签（签名值为
 * ASN.1 编码的 r、s），SM4 对称加解密。
 */
public class GmUtil {

    /**
     * Passed straight to each getInstance call, so the provider never has to be registered with
     * Security.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final X9ECParameters X9 = GMNamedCurves.getByName("sm2p256v1");
    /**
     * The same curve in two forms: DOMAIN for the low-level SM2Engine, SPEC for building JCA key
     * objects.
     */
    private static final ECDomainParameters DOMAIN = new ECDomainParameters(X9.getCurve(), X9.getG(), X9.getN(), X9.getH());
    private static final ECParameterSpec SPEC = new ECParameterSpec(X9.getCurve(), X9.getG(), X9.getN(), X9.getH());
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] generateSM4Key() {
        // 16 bytes is SM4's only key size, 128 bits.
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return key;
    }

    public static byte[] sm4Encrypt(byte[] key, byte[] data, String algorithm) {
        return sm4(Cipher.ENCRYPT_MODE, key, data, algorithm);
    }

    public static byte[] sm4Decrypt(byte[] key, byte[] data, String algorithm) {
        return sm4(Cipher.DECRYPT_MODE, key, data, algorithm);
    }

    private static byte[] sm4(int mode, byte[] key, byte[] data, String algorithm) {
        try {
            // The caller's transformation string, such as SM4/ECB/PKCS5Padding, must match what
            // the other side uses.
            Cipher cipher = Cipher.getInstance(algorithm, BC);
            cipher.init(mode, new SecretKeySpec(key, "SM4"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // A wrong key length, bad padding or an unknown transformation all end here as a
            // service exception.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("SM4加解密失败", "GmUtil_0", "ebg-aqap-banks-boc-opa"), e);
        }
    }

    /**
     * @return 0x04 || C1(x,y) || C3 || C2
     */
    public static byte[] sm2Encrypt(byte[] data, PublicKey key) {
        // Only a BCECPublicKey is accepted; any other key type fails the cast with
        // ClassCastException.
        BCECPublicKey publicKey = (BCECPublicKey) key;
        // The engine's default order is C1C2C3, so C1C3C2 has to be asked for explicitly.
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Only the point Q is taken from the key, paired with the shared sm2p256v1 domain; the
        // random supplies the per-message ephemeral key.
        engine.init(true, new ParametersWithRandom(new ECPublicKeyParameters(publicKey.getQ(), DOMAIN), RANDOM));
        try {
            // Output is 65 bytes of C1 plus 32 bytes of C3 plus the input length; for example, a
            // 16-byte SM4 key encrypts to 113 bytes.
            return engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("SM2加密失败", "GmUtil_1", "ebg-aqap-banks-boc-opa"), e);
        }
    }

    /**
     * @param data 0x04 || C1(x,y) || C3 || C2
     */
    public static byte[] sm2Decrypt(byte[] data, BCECPrivateKey key) {
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        // Decryption recomputes C3, so a wrong key or altered ciphertext throws
        // InvalidCipherTextException.
        engine.init(false, new ECPrivateKeyParameters(key.getD(), DOMAIN));
        try {
            return engine.processBlock(data, 0, data.length);
        } catch (InvalidCipherTextException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("SM2解密失败", "GmUtil_2", "ebg-aqap-banks-boc-opa"), e);
        }
    }

    public static byte[] signSm3WithSm2Asn1Rs(byte[] msg, byte[] userId, BCECPrivateKey privateKey)
            throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, SignatureException {
        Signature signer = Signature.getInstance("SM3withSM2", BC);
        // userId goes into the hashed data, so the verifier must pass the same bytes or the check
        // fails.
        signer.setParameter(new SM2ParameterSpec(userId));
        // Fresh randomness for each signature, so signing the same message twice gives different
        // bytes.
        signer.initSign(privateKey, RANDOM);
        signer.update(msg);
        // DER SEQUENCE of the integers r and s, so its length varies by a few bytes.
        return signer.sign();
    }

    /**
     * @return 签名与原文、公钥相符时为 true；签名格式不对也返回 false
     */
    public static boolean verifySm3WithSm2Asn1Rs(byte[] msg, byte[] userId, byte[] sign, PublicKey publicKey) {
        try {
            Signature verifier = Signature.getInstance("SM3withSM2", BC);
            verifier.setParameter(new SM2ParameterSpec(userId));
            verifier.initVerify(publicKey);
            verifier.update(msg);
            return verifier.verify(sign);
        } catch (SignatureException e) {
            // Only SignatureException, which covers a malformed signature, becomes false; a bad
            // key or a missing algorithm still throws.
            return false;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("验签过程出现异常", "GmUtil_3", "ebg-aqap-banks-boc-opa"), e);
        }
    }

    public static BCECPrivateKey getPrivatekeyFromD(BigInteger d) {
        // d is the private scalar on sm2p256v1 and must lie between 1 and the curve order minus 1.
        return new BCECPrivateKey("EC", new ECPrivateKeySpec(d, SPEC), BouncyCastleProvider.CONFIGURATION);
    }

    public static BCECPublicKey getPublickeyFromXY(BigInteger x, BigInteger y) {
        // x and y are the affine coordinates of the public point on sm2p256v1.
        return new BCECPublicKey("EC", new ECPublicKeySpec(X9.getCurve().createPoint(x, y), SPEC), BouncyCastleProvider.CONFIGURATION);
    }
}
