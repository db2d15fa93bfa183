package kd.ebg.egf.common.exception;

/** Stand-in for the platform: builds the exceptions that services throw. */
public class EBExceiptionUtil {
    /** Error code of a payment whose outcome is not known. */
    public static final String PAY_UNKNOWN = "PAY_UNKNOWN";
    /** Error code of a payment the bank did not take. */
    public static final String PAY_FAIL = "PAY_FAIL";

    public static EBServiceException serviceException(String message) {
        return new EBServiceException(message);
    }

    public static EBServiceException serviceException(String message, Throwable cause) {
        return new EBServiceException(message, cause);
    }

    /** A failure with the bank's error code (or status) kept apart from the message. */
    public static EBServiceException serviceException(String message, String errorCode) {
        return new EBServiceException(message, errorCode, null);
    }

    public static EBServiceException serviceException(String message, String errorCode, Throwable cause) {
        return new EBServiceException(message, errorCode, cause);
    }

    public static EBServiceException serviceException(Throwable cause) {
        return cause instanceof EBServiceException ? (EBServiceException) cause
                : new EBServiceException(String.valueOf(cause.getMessage()), cause);
    }

    /** The payment's outcome is not known: it must not be sent again blindly. */
    public static EBServiceException payUnknownException(String message) {
        return new EBServiceException(message, PAY_UNKNOWN, null);
    }

    public static EBServiceException payUnknownException(String message, Throwable cause) {
        return new EBServiceException(message, PAY_UNKNOWN, cause);
    }

    /** The payment was not taken by the bank: it failed for sure. */
    public static EBServiceException payFailException(String message) {
        return new EBServiceException(message, PAY_FAIL, null);
    }

    public static EBServiceException payFailException(String message, Throwable cause) {
        return new EBServiceException(message, PAY_FAIL, cause);
    }
}
