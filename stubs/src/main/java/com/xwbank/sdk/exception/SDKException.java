package com.xwbank.sdk.exception;

/** Stand-in for the bank's open-platform SDK: a call that could not be signed, sent, verified or read. */
public class SDKException extends Exception {

    public SDKException(String message) {
        super(message);
    }

    public SDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
