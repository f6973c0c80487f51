/*
 * Measures and empties the app's internal and external cache directories, walking both
 * recursively. A missing external cache, returned as null, counts as zero bytes and is skipped
 * when clearing.
 */
package com.tellanor.zhihuimendian.tools;

import android.content.Context;

import com.tellanor.zhihuimendian.update.BaseAndroid;

import java.io.File;
import java.util.Locale;

public class DataCleanManager {

    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        size += getFolderSize(context.getExternalCacheDir());
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            size += file.isDirectory() ? getFolderSize(file) : file.length();
        }
        return size;
    }

    /**
     * Empties the directory but keeps the directory itself. Subdirectories are handed to
     * BaseAndroid.deleteDirWihtFile, plain files are deleted here, and failed deletions are
     * ignored.
     */
    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                BaseAndroid.deleteDirWihtFile(file);
            } else {
                file.delete();
            }
        }
    }

    /**
     * Picks the largest unit whose value is at least 1: 1536 bytes gives 1.5KB, while 500 bytes
     * prints as 500.0Byte because the size is a double.
     */
    private static String getFormatSize(double size) {
        double kb = size / 1024;
        if (kb < 1) {
            return size + "Byte";
        }
        double mb = kb / 1024;
        if (mb < 1) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        double gb = mb / 1024;
        if (gb < 1) {
            return String.format(Locale.US, "%.1fMB", mb);
        }
        return String.format(Locale.US, "%.1fGB", gb);
    }
}
