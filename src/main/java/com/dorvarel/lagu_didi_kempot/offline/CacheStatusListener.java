/*
 * Single callback taking the item's uri and its new CacheItem.Status.
 */
package com.dorvarel.lagu_didi_kempot.offline;

/**
 * Listener which is notified whenever the status of a cached item changes.
 */
public interface CacheStatusListener {
    void onCacheStatusChanged(String uri, CacheItem.Status status);
}
