package kd.ebg.egf.common.exception;

/** Stand-in for the platform: the base of the platform's own runtime exceptions. */
public class EBBaseException extends RuntimeException {
    public EBBaseException() {
        super();
    }

    public EBBaseException(String message) {
        super(message);
    }

    public EBBaseException(Throwable cause) {
        super(cause);
    }

    public EBBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
