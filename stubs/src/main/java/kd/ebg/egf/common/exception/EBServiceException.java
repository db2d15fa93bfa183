package kd.ebg.egf.common.exception;

/** Stand-in for the platform: a failed bank service call, with an optional error code. */
public class EBServiceException extends EBBaseException {
    private String errorCode;

    public EBServiceException() {
        super();
    }

    public EBServiceException(String message) {
        super(message);
    }

    public EBServiceException(Throwable cause) {
        super(cause);
    }

    public EBServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public EBServiceException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
