package kd.ebg.aqap.common.utils;

import java.nio.charset.Charset;
import java.util.Arrays;

/** Stand-in for the platform: reads a fixed-width record field by field, widths counted in bytes. */
public class BytesReaderHelper {
    private final byte[] bytes;
    private final Charset charset;
    private int position;

    public BytesReaderHelper(byte[] bytes, String charsetName) {
        this.bytes = bytes;
        this.charset = Charset.forName(charsetName);
    }

    /** The next length bytes (fewer at the end of the record), decoded, without the field's padding. */
    public String read(int length) {
        int end = Math.min(bytes.length, position + length);
        String field = new String(Arrays.copyOfRange(bytes, position, end), charset);
        position = end;
        return field.trim();
    }
}
