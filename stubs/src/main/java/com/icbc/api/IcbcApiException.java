package com.icbc.api;

/** Stand-in for the bank's open-API SDK: a request that could not be signed, sent, verified or read. */
public class IcbcApiException extends Exception {

    public IcbcApiException(String message) {
        super(message);
    }

    public IcbcApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
