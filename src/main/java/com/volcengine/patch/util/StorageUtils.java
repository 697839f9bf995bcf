/*
 * Computes free bytes on the data partition as block size times available blocks, both long.
 */
package com.volcengine.patch.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {
    public static long getAvailableBytes() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
    }
}
