package kd.sdk.ebg.trd.exception;

/** Stand-in for the platform SDK: a failure of an SDK helper (e.g. XML that cannot be read or written). */
public class SDKException extends Exception {
    public SDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
