package kd.sdk.ebg.trd.proxy.pgp;

import org.bouncycastle.openpgp.PGPPrivateKey;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Stand-in for the platform: the SDK's PGP private key, unlocked with its passphrase, over BouncyCastle. */
@Getter
@AllArgsConstructor
public class SDKPrivateKey {
    private final PGPPrivateKey key;
}
