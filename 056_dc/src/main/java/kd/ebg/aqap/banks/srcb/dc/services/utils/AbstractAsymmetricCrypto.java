/*
 * Generic base for asymmetric ciphers. It passes the algorithm name and key pair unchanged to
 * BaseAsymmetric, and T is the concrete subclass type.
 */
package kd.ebg.aqap.banks.srcb.dc.services.utils;

import java.security.PrivateKey;
import java.security.PublicKey;

public abstract class AbstractAsymmetricCrypto<T extends AbstractAsymmetricCrypto<T>> extends BaseAsymmetric<T> {

    public AbstractAsymmetricCrypto(String algorithm, PrivateKey privateKey, PublicKey publicKey) {
        super(algorithm, privateKey, publicKey);
    }
}
