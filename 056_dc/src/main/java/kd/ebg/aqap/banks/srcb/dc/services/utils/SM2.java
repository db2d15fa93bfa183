/*
 * Signs and verifies with BouncyCastle's SM2Signer over keys built by KeyUtil from raw or encoded
 * bytes.
 */
package kd.ebg.aqap.banks.srcb.dc.services.utils;

import java.security.SecureRandom;

import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;

/**
 * SM2 signing with the customer's private key and verifying with the bank's public key (the
 * signature DER-encoded, the signer's ID the default one).
 */
public class SM2 extends AbstractAsymmetricCrypto<SM2> {

    public SM2(byte[] privateKey, byte[] publicKey) {
        // A null byte array gives a null key, so an instance can be built for one direction only.
        super("SM2", privateKey == null ? null : KeyUtil.generatePrivateKey("SM2", privateKey),
                publicKey == null ? null : KeyUtil.generatePublicKey("SM2", publicKey));
    }

    public byte[] sign(byte[] data) {
        SM2Signer signer = new SM2Signer();
        // A fresh SecureRandom feeds each signature, so two signatures of the same data differ,
        // yet both verify.
        signer.init(true, new ParametersWithRandom(ECKeyUtil.toPrivateParams(privateKey), new SecureRandom()));
        signer.update(data, 0, data.length);
        try {
            return signer.generateSignature();
        } catch (org.bouncycastle.crypto.CryptoException e) {
            throw new CryptoException(e);
        }
    }

    public boolean verify(byte[] data, byte[] sign) {
        SM2Signer signer = new SM2Signer();
        signer.init(false, ECKeyUtil.toPublicParams(publicKey));
        signer.update(data, 0, data.length);
        // Returns the signer's check result.
        return signer.verifySignature(sign);
    }
}
