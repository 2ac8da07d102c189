/*
 * Exposes storage-size queries as static methods that pass their arguments straight to
 * StorageUtils and return its int result unchanged.
 */
package com.seltevel.StorageUtils.unity;

import com.seltevel.StorageUtils.StorageUtils;

public class UnityBridge {

    /**
     * Builds a new, stateless instance on each call instead of caching one.
     */
    public static UnityBridge getInstance() {
        return new UnityBridge();
    }

    public static int totalSpace(boolean external) {
        return StorageUtils.totalSpace(external);
    }

    public static int availableSpace(String path) {
        return StorageUtils.availableSpace(path);
    }

    public static int availableSpace(boolean external) {
        return StorageUtils.availableSpace(external);
    }

    public static int busySpace(boolean external) {
        return StorageUtils.busySpace(external);
    }

}
