package kd.ebg.aqap.banks.srcb.dc.services.utils;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;

public class BCUtil {

    /** The curve, base point, order and cofactor of a named curve, as the signer takes them. */
    public static ECDomainParameters toDomainParams(X9ECParameters x9) {
        // The curve's seed is not carried over; only these four values are.
        return new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }
}
