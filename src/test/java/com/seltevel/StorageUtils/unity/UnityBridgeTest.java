/*
 * Checks that UnityBridge reports storage in whole megabytes. The block counts come from stats
 * registered with Robolectric's ShadowStatFs for the data directory, the external storage
 * directory and a given path.
 */
package com.seltevel.StorageUtils.unity;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    // ShadowStatFs, the device's stand-in, counts blocks of BLOCK_SIZE bytes.
    private static final int MB = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

    @Test
    public void figuresInMegabytesForInternalAndExternalStorage() {
        // registerStats takes total, free and available block counts, each a multiple of MB, the
        // blocks in one megabyte. Busy space is total minus free, 4096 - 1024 = 3072, while
        // available space uses the third count, 512.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4096 * MB, 1024 * MB, 512 * MB);
        // 64 GiB: more bytes than an int holds.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(),
                65536 * MB, 40000 * MB, 30000 * MB);

        assertEquals(4096, UnityBridge.totalSpace(false));
        assertEquals(512, UnityBridge.availableSpace(false));
        assertEquals(3072, UnityBridge.busySpace(false));
        assertEquals(65536, UnityBridge.totalSpace(true));
        assertEquals(30000, UnityBridge.availableSpace(true));
        // 65536 - 40000 = 25536; in bytes the external figures would overflow an int, but in
        // megabytes they fit.
        assertEquals(25536, UnityBridge.busySpace(true));
    }

    @Test
    public void availableSpaceOfAGivenPath() {
        // availableSpace(String) reads the given path and returns its available count, 1000, not
        // its free count, 1500.
        ShadowStatFs.registerStats("/mnt/media", 2048 * MB, 1500 * MB, 1000 * MB);

        assertEquals(1000, UnityBridge.availableSpace("/mnt/media"));
    }
}
