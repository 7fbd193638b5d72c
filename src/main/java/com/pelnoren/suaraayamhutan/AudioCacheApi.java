package com.pelnoren.suaraayamhutan;

/**
 * What AudioCacheService offers to the screens that bind to it; they hold the bound service
 * under this type.
 */
public interface AudioCacheApi {

    /** Told of every state change of an item in an AudioCacheMap. */
    interface StatusListener {
        void setItemStatus(String file, CacheItem.CacheState status);
    }
}
