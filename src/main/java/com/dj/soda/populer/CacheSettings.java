/*
 * Each check builds on the one before: auto-download needs the cache to be enabled, and an enabled
 * cache needs both its flag and mounted external storage, checked again on every call.
 */
package com.dj.soda.populer;

import android.os.Environment;

/**
 * The cache's settings. Downloaded audio lives on the external storage, so the cache is available
 * only while that storage is mounted.
 */
public class CacheSettings {
    /** Keep downloaded files. */
    static boolean cacheEnabled = true;
    /** Download queued tracks again when the screen reconciles its list. */
    static boolean autoDownloadEnabled = true;

    public static boolean isCacheAvailable() {
        // Read-only storage reports a different state from MEDIA_MOUNTED, so it counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled && isCacheAvailable();
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled && isCacheEnabled();
    }
}
