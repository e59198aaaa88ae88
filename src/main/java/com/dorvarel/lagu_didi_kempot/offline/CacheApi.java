/*
 * Cache operations fall into two groups: per-key reads and updates of CacheItem state, such as
 * status, extra value, flag and file paths, and uri-based actions that start, cancel or delete
 * downloads.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.app.PendingIntent;

/**
 * What clients of the audio cache call, through the binder of {@link AudioCacheService}.
 */
public interface CacheApi {
    void updateStatus(String key, CacheItem.Status status);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isDownloaded(String key);

    String getFilePath(String key);

    String getTempPath(String key);

    String getCacheDirectory();

    void setItemValue(String key, int extra);

    /**
     * Updates the extra value and the status in one call rather than two.
     */
    void setItemValueWithStatus(String key, int extra, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    void setActiveFile(String filename);

    void mergeAndDelete(String filename);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String uri);
}
