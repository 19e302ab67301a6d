/*
 * A plain mutable record with public fields and no logic; a fresh entry is NONE, unpinned, with no
 * file name and position 0.
 */
package com.dj.soda.populer;

/**
 * One entry of an AudioCacheMap: the state of a track's cached copy, whether the downloaded file
 * is kept, the file's name inside the cache directory and the stored playback position.
 */
public class CacheItem {

    /**
     * The states of a cached track; broadcasts and the cache file carry them by name.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    /** Set while the downloaded file is kept in the cache. */
    public boolean pinned;
    /** The file's name relative to the cache directory. */
    public String fileName;
    public int position;

    /**
     * Returns a new object on every call, so a caller can change it without touching other
     * entries.
     */
    public static CacheItem emptyItem() {
        return new CacheItem();
    }
}
