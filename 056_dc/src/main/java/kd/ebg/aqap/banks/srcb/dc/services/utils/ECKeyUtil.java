/*
 * Converts JCA elliptic-curve keys into BouncyCastle low-level key parameter objects by delegating
 * to ECUtil.
 */
package kd.ebg.aqap.banks.srcb.dc.services.utils;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

public class ECKeyUtil {
    /**
     * ECPublicKey转ECPublicKeyParameters
     *
     * @param publicKey ECPublicKey
     * @return ECPublicKeyParameters
     */
    public static ECPublicKeyParameters toPublicParams(PublicKey publicKey) {
        // A null key yields null rather than an exception, so callers must check the result.
        if (null == publicKey) {
            return null;
        }
        try {
            return (ECPublicKeyParameters) ECUtil.generatePublicKeyParameter(publicKey);
        } catch (InvalidKeyException e) {
            // CryptoException must be unchecked, since this method declares no throws clause. It
            // wraps the InvalidKeyException, which is raised when the key is not a usable EC key.
            throw new CryptoException(e);
        }
    }

    /**
     * ECPrivateKey转ECPrivateKeyParameters
     *
     * @param privateKey ECPrivateKey
     * @return ECPrivateKeyParameters
     */
    public static ECPrivateKeyParameters toPrivateParams(PrivateKey privateKey) {
        // Same null rule as the public-key variant.
        if (null == privateKey) {
            return null;
        }
        try {
            return (ECPrivateKeyParameters) ECUtil.generatePrivateKeyParameter(privateKey);
        } catch (InvalidKeyException e) {
            throw new CryptoException(e);
        }
    }
}
