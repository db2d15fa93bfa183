package com.icbc.api.internal.util.codec;

/** Stand-in for the bank's open-API SDK: its Base64 codec (standard alphabet, no line breaks). */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encodeBase64(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
