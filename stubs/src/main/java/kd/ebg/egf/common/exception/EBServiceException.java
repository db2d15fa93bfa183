package kd.ebg.egf.common.exception;

/** Stand-in for the platform: a failed bank service call. */
public class EBServiceException extends RuntimeException {
    public EBServiceException(String message) {
        super(message);
    }

    public EBServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
