package kd.ebg.egf.common.exception;

/** Stand-in for the platform: builds the exceptions that services throw. */
public class EBExceiptionUtil {
    public static EBServiceException serviceException(String message) {
        return new EBServiceException(message);
    }

    public static EBServiceException serviceException(String message, Throwable cause) {
        return new EBServiceException(message, cause);
    }

    public static EBServiceException serviceException(Throwable cause) {
        return cause instanceof EBServiceException ? (EBServiceException) cause
                : new EBServiceException(String.valueOf(cause.getMessage()), cause);
    }

    /** The payment's outcome is not known: it must not be sent again blindly. */
    public static EBServiceException payUnknownException(String message) {
        return new EBServiceException(message);
    }
}
