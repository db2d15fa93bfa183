/*
 * Builds JCA SM2 keys through BouncyCastle, choosing a raw-value spec or an encoded-key spec by
 * byte length. Curve parameters come from SmUtil.SM2_DOMAIN_PARAMS. Any failure, including an
 * algorithm name other than SM2 on the raw paths, is rethrown as CryptoException.
 */
package kd.ebg.aqap.banks.srcb.dc.services.utils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

/**
 * SM2 keys from the bytes of an uploaded key: either the bare key (the 32-byte private value, or the
 * public point, 64 bytes or 65 with its leading 04) or its PKCS#8 / X.509 encoding.
 */
public class KeyUtil {

    public static PrivateKey generatePrivateKey(String algorithm, byte[] key) {
        try {
            KeyFactory factory = KeyFactory.getInstance("EC", new BouncyCastleProvider());
            // Up to 33 bytes is read as the unsigned private scalar, which allows a leading zero
            // byte on a 32-byte value. For example, the tests' 64 hex digits give 32 bytes and
            // take this path. Longer input is parsed as PKCS#8.
            if (key.length <= 33) {
                return factory.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, key), spec(algorithm)));
            }
            return factory.generatePrivate(new PKCS8EncodedKeySpec(key));
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    public static PublicKey generatePublicKey(String algorithm, byte[] key) {
        try {
            KeyFactory factory = KeyFactory.getInstance("EC", new BouncyCastleProvider());
            // 64 bytes is X and Y with no prefix, so 0x04 is prepended to make the 65-byte
            // uncompressed point that decodePoint reads. Any other length is parsed as X.509.
            if (key.length == 64 || key.length == 65) {
                byte[] point = key;
                if (key.length == 64) {
                    point = new byte[65];
                    point[0] = 0x04;
                    System.arraycopy(key, 0, point, 1, 64);
                }
                ECParameterSpec spec = spec(algorithm);
                return factory.generatePublic(new ECPublicKeySpec(spec.getCurve().decodePoint(point), spec));
            }
            return factory.generatePublic(new X509EncodedKeySpec(key));
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    private static ECParameterSpec spec(String algorithm) {
        // Only SM2 is accepted. The IllegalArgumentException is wrapped so callers see
        // CryptoException like every other key failure.
        if (!"SM2".equalsIgnoreCase(algorithm)) {
            throw new CryptoException(new IllegalArgumentException("unsupported algorithm " + algorithm));
        }
        ECDomainParameters domain = SmUtil.SM2_DOMAIN_PARAMS;
        // Converts the lightweight domain parameters into the JCE spec the key specs need.
        return new ECParameterSpec(domain.getCurve(), domain.getG(), domain.getN(), domain.getH());
    }
}
