package com.elrizo.GarrySandhuSongs;

/**
 * One audio item of the cache, keyed by its source URI.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String filename = "";
    public Status status = Status.READY;
    public int progress;
    public boolean cached;

    public CacheItem(String key) {
        this.key = key;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
