package com.lanrenor.audio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * 文件读写工具类
 */
public class FileUtils {
    private static final String LOG_TAG = "FileUtils";

    /**
     * Moves src over dst, replacing the old file.
     */
    public static boolean replaceFile(String src, String dst) {
        File dstFile = new File(dst);
        dstFile.delete();
        boolean ret = new File(src).renameTo(dstFile);
        if (!ret) {
            LogUtils.logError(LOG_TAG, "replaceFile failed: " + src + " -> " + dst);
        }
        return ret;
    }

    /**
     * Opens path for writing, or returns null when it can't be opened.
     */
    public static BufferedOutputStream openOutputStream(String path) {
        try {
            return new BufferedOutputStream(new FileOutputStream(path));
        } catch (Exception e) {
            LogUtils.logError(LOG_TAG, "openOutputStream failed: " + path, e);
            return null;
        }
    }
}
