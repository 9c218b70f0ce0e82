/*
 * Gives total RAM in bytes, read once through MemInfoReader and kept in a static field where -1
 * means not yet read.
 */
package com.hp.apmagent.utils;

import com.hp.util.Logger;

public final class MemoryUtils {
    private static final String TAG = MemoryUtils.class.getSimpleName();
    private static long cachedTotal = -1;

    public static long getTotalMemory() {

        if (cachedTotal < 0) {
            MemInfoReader memreader = new MemInfoReader();
            memreader.read();
            // A 0 from a failed read is cached too, since only negative values trigger another
            // read.
            cachedTotal = memreader.getMemTotal();
        }
        Logger.log(TAG, "MemoryUtils Total memory size is " + cachedTotal);
        return cachedTotal;
    }
}
