/*
 * Compresses text as gzip over its UTF-8 bytes and returns the result Base64 encoded.
 */
package kd.ebg.aqap.banks.gxnx.dc.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/**
 * 文件内容压缩：gzip 压缩后做 Base64 编码，放进报文字段。
 */
public class GzipUtil {

    public static String gzipAndEncoder(String content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are read only after this try
        // block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        // The MIME encoder breaks the output into lines of at most 76 characters.
        return Base64.getMimeEncoder().encodeToString(out.toByteArray());
    }
}
