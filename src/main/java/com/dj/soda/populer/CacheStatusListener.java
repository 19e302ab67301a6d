/*
 * A one-method callback that receives the entry's key and its new state.
 */
package com.dj.soda.populer;

/**
 * Told by an AudioCacheMap whenever the state of one of its entries changes.
 */
public interface CacheStatusListener {
    void cacheStatusChanged(String key, CacheItem.CacheState state);
}
