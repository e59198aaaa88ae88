/*
 * Holds the items of one cache file in an access-ordered LinkedHashMap capped at a capacity. A put
 * that takes the size past the capacity drops the least recently used item and deletes that item's
 * downloaded file under the public Music folder. The loader and updater build maps with read, and
 * the saver and updater persist them with write. Setters create an item for an unknown key on
 * first use, while getters create nothing and return defaults.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of one cache file, keyed by track URL and kept in least recently used order. Past its
 * capacity the eldest item is dropped and its downloaded file deleted. The map is used on the main
 * thread and by the worker threads of the loader, saver and updater, so its methods are
 * synchronized.
 */
public class AudioCacheMap {
    /**
     * Callback invoked after the file of a dropped item has been deleted.
     */
    public interface CacheDeleteCallback {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Shared instance standing for "no map".
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Suffix of the file a download is written to until it completes.
     */
    static final String TEMP_SUFFIX = ".part";

    CacheDeleteCallback deleteCallback;

    CacheStatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;

        // Access order: every get moves the item to the end, so the eldest entry is the least
        // recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            // Runs after every put, and size() already counts the new entry: with capacity 2, the
            // third distinct key makes the size 3 and drops the eldest. Items never downloaded are
            // dropped without touching the disk.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }

                final CacheItem item = eldest.getValue();

                if (item.downloaded) {
                    final String path = getPath(item);
                    final boolean result = new File(path).delete();

                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onFileDeleted(item.key, path, result);
                    }
                }

                // The entry is dropped even when delete returned false; the callback receives that
                // result.
                return true;
            }
        };
    }

    /**
     * Read a map written by {@link #write(OutputStream)}.
     */
    static AudioCacheMap read(InputStream stream) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // Items go straight into items, so a file holding more entries than the default cache size
        // keeps only its last ones. With no callback set, the downloaded files of the earlier
        // entries are deleted and nothing is notified.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

        // A count of zero or less gives an empty map. A file with fewer items than its count ends
        // in an EOFException.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = new CacheItem(in.readUTF());

            item.filename = in.readUTF();
            item.downloaded = in.readBoolean();
            // Fields are read in the order write emits them. An unknown status name throws
            // IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.extra = in.readInt();

            map.items.put(item.key, item);
        }

        return map;
    }

    /**
     * Write the items, eldest first, so that reading them back keeps their order.
     */
    synchronized void write(OutputStream stream) throws IOException {
        // Iterating values does not count as an access, so writing leaves the order unchanged.
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));

        out.writeInt(items.size());

        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.filename);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.extra);
        }

        // The caller closes the stream, not this wrapper, so this flush is what pushes the
        // buffered bytes out.
        out.flush();
    }

    /**
     * Copy the items of another map into this one. Items of the other map replace items with the
     * same key.
     */
    public void merge(AudioCacheMap other) {
        // The other map's items are copied out under its lock, and that lock is released before
        // this map's lock is taken, so merge never holds both locks. Each item is copied, so the
        // maps share no CacheItem. The puts can drop this map's eldest items past capacity, and no
        // status listener is called.
        final CacheItem[] others;

        synchronized (other) {
            others = other.items.values().toArray(new CacheItem[0]);
        }

        synchronized (this) {
            for (CacheItem item : others) {
                final CacheItem copy = new CacheItem(item.key);

                copy.filename = item.filename;
                copy.downloaded = item.downloaded;
                copy.status = item.status;
                copy.extra = item.extra;

                items.put(copy.key, copy);
            }
        }
    }

    /**
     * containsKey does not count as an access, so unlike the getters below it leaves the LRU order
     * alone.
     */
    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * For an unknown key the result is CacheItem.empty(), and nothing is added.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        final CacheItem item = items.get(key);
        // Unknown keys read as READY.
        return (item != null) ? item.status : CacheItem.Status.READY;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }

        // Called outside the lock, since the listener may read the map.
        if (statusListener != null) {
            statusListener.onCacheStatusChanged(key, status);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    public synchronized void setExtra(String key, int extra) {
        item(key).extra = extra;
    }

    /**
     * The extra and the status are set under two separate locks, so the status listener runs after
     * the extra is already stored.
     */
    public void setExtraWithStatus(String key, int extra, CacheItem.Status status) {
        setExtra(key, extra);
        setStatus(key, status);
    }

    /**
     * A file name unique to the URL, keeping the extension of its last path segment. For example,
     * "http://host/track1.wav" becomes a name such as "6f5902ac-...-237e.wav".
     */
    public String createFilename(String uri) {
        final String segment = Uri.parse(uri).getLastPathSegment();
        final int index = (segment != null) ? segment.lastIndexOf('.') : -1;

        // Equal URLs give equal names, since the UUID comes from the URL's bytes. Only the text
        // from the last dot on is kept, so "a.tar.gz" keeps ".gz" and a segment without a dot gets
        // no extension.
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + ((index >= 0) ? segment.substring(index) : "");
    }

    /**
     * @return The full path of the item's file, or "" when the item has no file name.
     */
    public synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? getPath(item) : "";
    }

    /**
     * @return The path a download of the item is written to until it completes.
     */
    public String getTempPath(String key) {
        final String path = getFilePath(key);
        return (path.length() > 0) ? path + TEMP_SUFFIX : "";
    }

    /**
     * The cache directory is the app's folder in the public Music directory. It needs no Context,
     * since maps are made before the service has one.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "lagu_didi_kempot").getAbsolutePath();
    }

    private String getPath(CacheItem item) {
        return (item.filename.length() > 0) ? new File(getCacheDirectory(), item.filename).getAbsolutePath() : "";
    }

    /**
     * Creates and puts a new item for an unknown key; that put can drop the eldest item once the
     * map is full.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }

        return item;
    }
}
