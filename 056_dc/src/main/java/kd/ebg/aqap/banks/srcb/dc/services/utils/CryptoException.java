package kd.ebg.aqap.banks.srcb.dc.services.utils;

/**
 * A key or signature that cannot be used.
 */
public class CryptoException extends RuntimeException {

    public CryptoException(Throwable cause) {
        // The cause's message becomes this exception's message, so the original text reaches the
        // caller.
        super(cause.getMessage(), cause);
    }
}
