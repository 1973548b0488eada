package com.talromex.vplus.collect.core.util;

import java.io.File;

/**
 * Stand-in for the platform's file helpers.
 */
public class FileUtil {

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Renames path, which ends in oldSuffix, to the same name ending in newSuffix.
     */
    public static boolean renameFile(String path, String oldSuffix, String newSuffix) {
        String newPath = path.substring(0, path.length() - oldSuffix.length()) + newSuffix;
        return new File(path).renameTo(new File(newPath));
    }
}
