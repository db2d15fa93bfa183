package kd.ebg.aqap.banks.srcb.dc.services.utils;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * An algorithm with its key pair; either key may be null where only the other is used (signing needs
 * the private key, verifying the public one).
 */
public class BaseAsymmetric<T extends BaseAsymmetric<T>> {
    /**
     * The keys are fixed at construction, and a key passed as null stays null.
     */
    protected final String algorithm;
    protected final PrivateKey privateKey;
    protected final PublicKey publicKey;

    public BaseAsymmetric(String algorithm, PrivateKey privateKey, PublicKey publicKey) {
        this.algorithm = algorithm;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }
}
