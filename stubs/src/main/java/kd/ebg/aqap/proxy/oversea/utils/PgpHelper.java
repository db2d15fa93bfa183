package kd.ebg.aqap.proxy.oversea.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.sdk.ebg.trd.proxy.pgp.SDKPrivateKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKPublicKey;
import kd.sdk.ebg.trd.proxy.pgp.SDKSecretKey;

/**
 * Stand-in for the platform: OpenPGP for the oversea files, over BouncyCastle: reads keys (armoured
 * or binary), and encrypts a file to the bank's key while signing it with the customer's.
 */
public class PgpHelper {
    private static final PgpHelper INSTANCE = new PgpHelper();

    public static PgpHelper getInstance() {
        return INSTANCE;
    }

    /** The first signing key of the secret key ring(s) read. */
    public SDKSecretKey readSecretKey(InputStream in) {
        try {
            PGPSecretKeyRingCollection rings =
                    new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
            for (PGPSecretKeyRing ring : rings) {
                for (PGPSecretKey key : ring) {
                    if (key.isSigningKey()) {
                        return new SDKSecretKey(key);
                    }
                }
            }
        } catch (IOException | PGPException e) {
            throw EBExceiptionUtil.serviceException("cannot read PGP secret key: " + e.getMessage(), e);
        }
        throw EBExceiptionUtil.serviceException("no PGP signing key found");
    }

    /** Unlocks the secret key with its passphrase. */
    public SDKPrivateKey findSecretKey(SDKSecretKey secretKey, char[] passphrase) {
        try {
            return new SDKPrivateKey(secretKey.getKey().extractPrivateKey(
                    new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase)));
        } catch (PGPException e) {
            throw EBExceiptionUtil.serviceException("cannot unlock PGP secret key: " + e.getMessage(), e);
        }
    }

    /** The first encryption key of the public key ring(s) read. */
    public SDKPublicKey readPublicKey(InputStream in) {
        try {
            PGPPublicKeyRingCollection rings =
                    new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(in), new BcKeyFingerprintCalculator());
            for (PGPPublicKeyRing ring : rings) {
                for (PGPPublicKey key : ring) {
                    if (key.isEncryptionKey()) {
                        return new SDKPublicKey(key);
                    }
                }
            }
        } catch (IOException | PGPException e) {
            throw EBExceiptionUtil.serviceException("cannot read PGP public key: " + e.getMessage(), e);
        }
        throw EBExceiptionUtil.serviceException("no PGP encryption key found");
    }

    /**
     * Writes the input to out as one binary OpenPGP message: AES-256 encrypted to the public key
     * (with integrity check), ZIP compressed, signed (SHA-256, one-pass) with the private key.
     */
    public void encryptAndSign(OutputStream out, InputStream in, SDKPublicKey publicKey, SDKPrivateKey privateKey) {
        try {
            PGPEncryptedDataGenerator encryptor = new PGPEncryptedDataGenerator(
                    new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                            .setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
            encryptor.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(publicKey.getKey()));
            try (OutputStream encrypted = encryptor.open(out, new byte[1 << 16])) {
                PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
                try (OutputStream compressed = compressor.open(encrypted)) {
                    PGPSignatureGenerator signer = new PGPSignatureGenerator(new BcPGPContentSignerBuilder(
                            privateKey.getKey().getPublicKeyPacket().getAlgorithm(), HashAlgorithmTags.SHA256));
                    signer.init(PGPSignature.BINARY_DOCUMENT, privateKey.getKey());
                    signer.generateOnePassVersion(false).encode(compressed);
                    PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
                    try (OutputStream data = literal.open(compressed, PGPLiteralData.BINARY, PGPLiteralData.CONSOLE,
                            new Date(), new byte[1 << 16])) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            data.write(buffer, 0, n);
                            signer.update(buffer, 0, n);
                        }
                    }
                    signer.generate().encode(compressed);
                }
            }
        } catch (IOException | PGPException e) {
            throw EBExceiptionUtil.serviceException("cannot encrypt and sign with PGP: " + e.getMessage(), e);
        }
    }
}
