package kd.sdk.ebg.trd.exception;

/** Stand-in for the platform: the SDK's failure (e.g. XML that cannot be read or written). */
public class SDKException extends Exception {
    public SDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
