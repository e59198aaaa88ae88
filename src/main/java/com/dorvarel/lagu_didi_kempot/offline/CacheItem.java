/*
 * Mutable record in which only key is final; its users change filename, downloaded, status and
 * extra.
 */
package com.dorvarel.lagu_didi_kempot.offline;

/**
 * One entry of an {@link AudioCacheMap}: a track URL and what the cache knows of its file.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    /**
     * New items start with an empty filename, READY status and downloaded false.
     */
    public String filename = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int extra;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * Each call returns a new item with an empty key.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
