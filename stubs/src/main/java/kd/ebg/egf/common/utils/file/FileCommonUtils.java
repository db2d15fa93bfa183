package kd.ebg.egf.common.utils.file;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.ebg.egf.common.exception.EBExceiptionUtil;

/** Stand-in for the platform's file helpers: paths are checked before files are opened. */
public class FileCommonUtils {
    /** The path itself, once it is known to have no ".." part that could lead out of its folder. */
    public static String checkPath(String path) {
        if (path == null || path.isEmpty()) {
            throw EBExceiptionUtil.serviceException("empty file path");
        }
        for (Path part : Paths.get(path)) {
            if ("..".equals(part.toString())) {
                throw EBExceiptionUtil.serviceException("file path leads out of its folder: " + path);
            }
        }
        return path;
    }

    public static File getFileByPath(String path) {
        return new File(checkPath(path));
    }
}
