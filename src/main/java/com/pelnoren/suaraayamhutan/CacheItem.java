package com.pelnoren.suaraayamhutan;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the download and playback state of a URI and its cached file.
 * Entries are written to the cache files by serialization.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Set once the file is downloaded, cleared when it is deleted or found missing. */
    public boolean pinned;
    /** The stored path of the cached file; AudioCacheMap.getFilePath resolves it. */
    public String filePath;
    /** Percent set through AudioCacheService.setProgress. */
    public int progress;

    /** A fresh item in state NONE, not in any map. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
