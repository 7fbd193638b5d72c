package com.pelnoren.suaraayamhutan;

/**
 * Switches for the download cache's background work, read by AudioCacheService and by the
 * screens' cache sync. All are on by default.
 */
public class BackgroundSettings {

    /** Cached files keep their pins, and finished downloads are pinned, while their files exist. */
    public static boolean cacheEnabled = true;
    /** Queued downloads are started again by the screens. */
    public static boolean queueEnabled = true;
    /** Downloads and deletes may run at all. */
    public static boolean allowed = true;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isQueueEnabled() {
        return queueEnabled;
    }

    public static boolean isAllowed() {
        return allowed;
    }
}
