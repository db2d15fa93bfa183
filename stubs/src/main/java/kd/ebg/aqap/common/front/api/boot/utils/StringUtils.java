package kd.ebg.aqap.common.front.api.boot.utils;

import java.nio.charset.Charset;

import kd.ebg.egf.common.context.EBContext;

/** Stand-in for the platform: text of bytes a front-end machine sent. */
public class StringUtils {
    /** The bytes decoded with the request's charset (UTF-8 outside a request). */
    public static String byte2String(byte[] bytes) {
        EBContext context = EBContext.getContext();
        return bytes2String(bytes, context != null && context.getCharsetName() != null ? context.getCharsetName() : "UTF-8");
    }

    public static String bytes2String(byte[] bytes, String charsetName) {
        return new String(bytes, Charset.forName(charsetName));
    }
}
