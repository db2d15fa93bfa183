package kd.sdk.ebg.trd.proxy.pgp;

import org.bouncycastle.openpgp.PGPSecretKey;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Stand-in for the platform: the SDK's PGP secret key, still locked with its passphrase, over BouncyCastle. */
@Getter
@AllArgsConstructor
public class SDKSecretKey {
    private final PGPSecretKey key;
}
