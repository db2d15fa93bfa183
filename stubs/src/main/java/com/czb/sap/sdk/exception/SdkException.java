package com.czb.sap.sdk.exception;

/** Stand-in for the bank's open-API SDK: a failed call, with an error code and its details. */
public class SdkException extends Exception {
    private final String errorCode;
    private final String errorParams;

    public SdkException(String errorCode, String errorParams) {
        this(errorCode, errorParams, null);
    }

    public SdkException(String errorCode, String errorParams, Throwable cause) {
        super(errorCode + " " + errorParams, cause);
        this.errorCode = errorCode;
        this.errorParams = errorParams;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorParams() {
        return errorParams;
    }
}
