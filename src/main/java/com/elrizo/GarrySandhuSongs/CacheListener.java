package com.elrizo.GarrySandhuSongs;

/**
 * Implemented by the owner of an audio cache.
 */
public interface CacheListener {
    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
