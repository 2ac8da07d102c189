package com.seltevel.StorageUtils;

import android.os.Environment;
import android.os.StatFs;

/**
 * Reads storage figures with StatFs, in whole megabytes so that they fit the int that Unity takes.
 * external picks the external storage directory, else the internal data directory.
 */
public class StorageUtils {

    private static final long MEGABYTE = 1024 * 1024;

    public static int totalSpace(boolean external) {
        return (int) (statFs(external).getTotalBytes() / MEGABYTE);
    }

    public static int availableSpace(String path) {
        return (int) (new StatFs(path).getAvailableBytes() / MEGABYTE);
    }

    public static int availableSpace(boolean external) {
        return (int) (statFs(external).getAvailableBytes() / MEGABYTE);
    }

    public static int busySpace(boolean external) {
        StatFs stat_fs = statFs(external);
        return (int) ((stat_fs.getTotalBytes() - stat_fs.getFreeBytes()) / MEGABYTE);
    }

    private static StatFs statFs(boolean external) {
        return new StatFs((external ? Environment.getExternalStorageDirectory()
                : Environment.getDataDirectory()).getPath());
    }
}
