package kd.ebg.egf.common.framework.communication.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform: whole-message writes and reads on a connection's streams. */
public class IOUtils {
    /** Writes the message in the request's charset and flushes. */
    public static void sendFully(OutputStream outputStream, String message) {
        sendFully(outputStream, message, RequestContextUtils.getCharset());
    }

    public static void sendFully(OutputStream outputStream, String message, String charset) {
        try {
            outputStream.write(message.getBytes(charset));
            outputStream.flush();
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /** Reads to the end of the stream, decoded with the request's charset. */
    public static String readFully(InputStream inputStream) {
        return readFully(inputStream, RequestContextUtils.getCharset());
    }

    public static String readFully(InputStream inputStream, String charset) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            inputStream.transferTo(out);
            return out.toString(charset);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public static void closeInputStreamQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // nothing to do: the stream is done with
            }
        }
    }
}
