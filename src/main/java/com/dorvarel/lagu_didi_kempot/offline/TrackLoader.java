/*
 * Turns one playlist item into a local file path by asking the cache to download its URL and
 * listening for the cache's local broadcasts about that URL. Each call to load registers its own
 * receiver before it starts the download, so a reply to that request cannot be missed. The
 * receiver ends the load in exactly one of two ways: with onLoaded when a finished or
 * already-cached file is reported, or with onError when the download fails, is cancelled or cannot
 * start. Every ending unregisters the receiver first. Later broadcasts for the same URL then do
 * not reach it a second time.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads a track's data for one {@link AudioItem}: asks the audio cache for its file and waits
 * for the cache's broadcasts about that URL.
 */
public class TrackLoader {
    /**
     * Callback for one load; the loader calls one of these methods once per load, on whichever
     * thread delivers the broadcast.
     */
    public interface PlaylistListener {
        void onLoaded(TrackData trackData);

        void onError(String message, int code);
    }

    /** The download ended in an error. */
    static final int ERROR_DOWNLOAD_FAILED = -1;
    /** The download was cancelled. */
    static final int ERROR_DOWNLOAD_CANCELLED = -2;
    /** The download could not be started (no network, bad URL). */
    static final int ERROR_DOWNLOAD_NOT_STARTED = -3;

    /**
     * Action and extra names sent by the cache; the receiver compares them with equals, so they
     * must match the cache's strings exactly.
     */
    private static final String BROADCAST_DOWNLOADED = "com.example.lagu_didi_kempot.offline.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.example.lagu_didi_kempot.offline.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_STATUS_CHANGE = "com.example.lagu_didi_kempot.offline.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_FROM_URI = "com.example.lagu_didi_kempot.offline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.lagu_didi_kempot.offline.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.example.lagu_didi_kempot.offline.extra.FILE";
    private static final String EXTRA_STATUS = "com.example.lagu_didi_kempot.offline.extra.STATUS";

    private final Context context;
    private final CacheApi cacheApi;

    public TrackLoader(Context context, CacheApi cacheApi) {
        this.context = context;
        this.cacheApi = cacheApi;
    }

    /**
     * Needs a non-null item.location, because every check calls equals on it; two loads of the
     * same URL each get their own receiver and both are answered.
     */
    public void load(final AudioItem item, final PlaylistListener listener) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        final IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED);

        filter.addAction(BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(BROADCAST_STATUS_CHANGE);
        // An intent with no categories still matches this filter, but one with a category other
        // than DEFAULT would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Status changes name the URL in EXTRA_FILE, while the finished broadcasts name it
                // in EXTRA_FROM_URI, so the two kinds are keyed separately.
                if (BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                    // Status changes for other URLs are ignored and leave the receiver registered.
                    if (!item.location.equals(intent.getStringExtra(EXTRA_FILE))) {
                        return;
                    }

                    String status = intent.getStringExtra(EXTRA_STATUS);

                    // Any other status, such as a download still running, is ignored, so the load
                    // keeps waiting.
                    if (CacheItem.Status.ERROR.name().equals(status)) {
                        broadcastManager.unregisterReceiver(this);
                        listener.onError(context.getString(R.string.track_download_failed, item.title), ERROR_DOWNLOAD_FAILED);
                    } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                        broadcastManager.unregisterReceiver(this);
                        listener.onError(context.getString(R.string.track_download_cancelled, item.title), ERROR_DOWNLOAD_CANCELLED);
                    }
                } else if (item.location.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                    broadcastManager.unregisterReceiver(this);
                    listener.onLoaded(new TrackData(intent.getStringExtra(EXTRA_TO_PATH)));
                }
            }
        };

        broadcastManager.registerReceiver(receiver, filter);

        // False means the cache did not accept the request, so no broadcast will come;
        // unregistering here stops the receiver from staying registered for good.
        if (!cacheApi.downloadFile(item.location)) {
            broadcastManager.unregisterReceiver(receiver);
            listener.onError(context.getString(R.string.track_download_not_started, item.title), ERROR_DOWNLOAD_NOT_STARTED);
        }
    }
}
