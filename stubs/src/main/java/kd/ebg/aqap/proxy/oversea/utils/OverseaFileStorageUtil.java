package kd.ebg.aqap.proxy.oversea.utils;

import java.io.File;

/**
 * Stand-in for the platform: where oversea files are kept on this machine. The root is the system
 * property "oversea.file.root" (default: the folder "oversea" in java.io.tmpdir), one folder per
 * bank version below it; a folder is made where missing when its path is asked for.
 */
public class OverseaFileStorageUtil {

    /** The folder of files made here that no handler is to read back (e.g. requests sent to the bank). */
    public static String getOverseaIgnoreFilePath(String bankVersionID) {
        String root = System.getProperty("oversea.file.root",
                System.getProperty("java.io.tmpdir") + File.separator + "oversea");
        File folder = new File(root + File.separator + bankVersionID + File.separator + "ignore");
        folder.mkdirs();
        return folder.getPath();
    }
}
