package kd.ebg.aqap.proxy.oversea.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform: writes a local file's whole content. */
public class FileContentWriterUtil {

    /** Writes the content as UTF-8, replacing what the file held and creating missing folders. */
    public static void writeUTF8FileContent(String path, String content) {
        try {
            Path file = Path.of(path);
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }
}
