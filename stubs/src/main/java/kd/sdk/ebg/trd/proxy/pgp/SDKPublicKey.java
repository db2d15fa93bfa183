package kd.sdk.ebg.trd.proxy.pgp;

import org.bouncycastle.openpgp.PGPPublicKey;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Stand-in for the platform: the SDK's PGP public key (the one that encrypts), over BouncyCastle. */
@Getter
@AllArgsConstructor
public class SDKPublicKey {
    private final PGPPublicKey key;
}
