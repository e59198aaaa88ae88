package com.dorvarel.lagu_didi_kempot.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvarel.lagu_didi_kempot.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the in-memory cache map for the active cache file and relays results from the
 * loader, saver, downloader and updater services as local broadcasts. Only one cache file is
 * current at a time. Each file's map is kept in the static registry so that switching back to a
 * file, or handing it to the saver, reaches the same instance.
 */
public class AudioCacheService extends Service implements CacheApi {
    /**
     * Receiver for broadcasts from the audio cache saver service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.lagu_didi_kempot.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME");

                // Results are matched against savingFilename. A broadcast for any other file, or
                // one arriving after onDestroy reset the name, is ignored.
                if ((filename == null) || !filename.equals(savingFilename)) {
                    return;
                }

                // Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
                // hasPendingChanges stays true and the next saveIfChanged tries again.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(filename);
                savingFilename = "";

                // A load queued behind this save starts only now, after the file has been written,
                // so the loader does not read a file that is still being saved.
                if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.example.lagu_didi_kempot.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME");

                if ((filename == null) || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastCancelled(filename);
                savingFilename = "";

                if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            } else if ("com.example.lagu_didi_kempot.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME");

                if ((filename == null) || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastError();
                savingFilename = "";

                if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                    startLoader(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the file loader service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.lagu_didi_kempot.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_didi_kempot.offline.extra.MERGE_AND_DELETE", false);

                // Merge-and-delete load: the entries of another cache file are folded into the
                // current one, then that file is removed from disk.
                if (mergeAndDelete) {
                    // The current file is skipped, because merging it would fold a map into
                    // itself.
                    if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                        AudioCacheMap cacheMap = getCacheMap(filename);

                        if (cacheMap != null) {
                            cacheMap.deleteCallback = deleteCallback;
                            cacheMap.statusListener = statusCallback;

                            // The loaded map absorbs the in-memory entries and then becomes the
                            // current map. The identity check avoids a map merging itself.
                            if ((cacheMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                                cacheMap.merge(AudioCacheService.this.cacheMap);
                            }

                            AudioCacheService.this.cacheMap = cacheMap;

                            // The merged map replaces the registry entry of the current file, so
                            // later saves and switches under currentFilename reach it.
                            registerCacheMap(currentFilename, AudioCacheService.this.cacheMap);

                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();

                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onCompleted(boolean result) {

                                    }
                                }).execute(path);
                            }

                            // Marks the source file as not found so mergeAndDelete will not load
                            // it again; it is checked there under the same preference key.
                            markNotFound(AudioCacheService.this, filename);

                            // The registry entry for the merged file is dropped, since its data
                            // now lives under currentFilename.
                            if ((filename.length() > 0) && (cacheMaps != null)) {
                                cacheMaps.remove(filename);
                            }

                            // Counts as a change, so the next saveIfChanged writes the merged data
                            // to disk.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else {
                    // A normal load is accepted only for the file that is still current. A load
                    // for a file the user has since switched away from is ignored.
                    if ((filename != null) && (filename.length() > 0) && filename.equals(currentFilename)) {
                        // With merge enabled, edits made to the in-memory map while the load ran
                        // are merged into the loaded map, if it is a different instance.
                        setCurrentFilename(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Clearing loadingFilename lets startLoader load this file again later.
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.lagu_didi_kempot.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME");

                if ((filename == null) || !filename.equals(loadingFilename)) {
                    return;
                }

                broadcastCancelled(filename);
                loadingFilename = "";
            } else if ("com.example.lagu_didi_kempot.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_didi_kempot.offline.extra.MERGE_AND_DELETE", false);

                // A missing source for merge-and-delete is only recorded. No error is broadcast,
                // because nothing was requested for display.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename == null) || !filename.equals(loadingFilename)) {
                        return;
                    }

                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.lagu_didi_kempot.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_didi_kempot.offline.extra.MERGE_AND_DELETE", false);

                // Errors from merge-and-delete loads are dropped silently. Only errors for the
                // tracked normal load are broadcast.
                if (!mergeAndDelete) {
                    if ((filename == null) || !filename.equals(loadingFilename)) {
                        return;
                    }

                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the file downloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the AUDIO_CACHE_FILENAME that download() sent. A download that
            // belongs to another cache file is handled here only if the current map also holds its
            // URI.
            final boolean cacheFileActive = ((filename != null) && filename.equals(currentFilename));

            if ("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0) || (!cacheFileActive && !cacheMap.hasItem(uri))) {
                    return;
                }

                final String path = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.TO_PATH");

                cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);

                addPendingDownload(uri);

                broadcastDownloading(uri, path);
            }

            if ("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI");
                if (uri == null) {
                    return;
                }

                if (uri.length() <= 0) {
                    return;
                }

                if (cacheFileActive || cacheMap.hasItem(uri)) {
                    final String path = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.TO_PATH");

                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra("com.example.lagu_didi_kempot.offline.extra.AUTOPLAY", false);

                    // A download for another cache file autoplays once the updater has saved it.
                    if (autoplay && cacheFileActive) {
                        // A cancelled PendingIntent is ignored; the download still counts as
                        // finished.
                        PendingIntent pi = intent.getParcelableExtra("com.example.lagu_didi_kempot.offline.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before the URI is removed from pendingDownloads, because isQueued
                    // reads that set.
                    boolean decrementActiveDownloads = (cacheFileActive || isQueued(uri));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(uri, path);

                    if (decrementActiveDownloads) {
                        // Each finished download balances one increment from
                        // showForegroundNotification. The counter is clamped at zero. When the
                        // last download ends, the cache is saved and the foreground notification
                        // removed. For example, with two active downloads the first result leaves
                        // 1 and the second reaches 0 and triggers the save.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // The download was started under a different cache file. AudioCacheUpdater is
                // handed that file's name so it can record the downloaded flag there instead of in
                // the current map.
                if (!cacheFileActive) {
                    final String path = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.TO_PATH");

                    if ((filename != null) && !filename.isEmpty() && (uri != null) && !uri.isEmpty() && (path != null) && !path.isEmpty()) {
                        Intent setDownloadedIntent = new Intent("com.example.lagu_didi_kempot.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // All downloader extras, such as the autoplay fields, are copied
                            // first. The keys below then override or add the updater's own extras.
                            setDownloadedIntent.putExtras(intent.getExtras());
                        }

                        setDownloadedIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.AUDIO_CACHE_FILENAME", filename);
                        setDownloadedIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.KEY", uri);
                        setDownloadedIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.PATH", path);

                        // From Android O on, a service started while the app may be in the
                        // background must be started with startForegroundService.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            AudioCacheService.this.startForegroundService(setDownloadedIntent);
                        } else {
                            AudioCacheService.this.startService(setDownloadedIntent);
                        }
                    }
                }
            }

            if ("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0) || (!cacheFileActive && !cacheMap.hasItem(uri))) {
                    return;
                }

                // Missing extras default to 0.
                final long progress = intent.getLongExtra("com.example.lagu_didi_kempot.offline.extra.PROGRESS_BYTES", 0l);
                final long total = intent.getLongExtra("com.example.lagu_didi_kempot.offline.extra.TOTAL_BYTES", 0l);

                String contentText = "";

                final String path = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.TO_PATH");

                if (path != null) {
                    int index;

                    // Only the last path segment is shown. For example, "/files/audio/song.mp3"
                    // becomes "song.mp3". A path with no separator is shown whole.
                    if ((index = path.lastIndexOf('/')) >= 0) {
                        contentText = path.substring(index + 1);
                    } else if ((index = path.lastIndexOf('\\')) >= 0) {
                        contentText = path.substring(index + 1);
                    } else {
                        contentText = path;
                    }
                }

                // setProgress takes int, so byte counts are narrowed. They keep their value only
                // below 2^31 bytes.
                final Notification notification = getNotificationBuilder().setContentText(contentText).setProgress((int) total, (int) progress, false).build();

                // Uses the same id as startForeground, so this replaces the ongoing foreground
                // notification rather than adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI");
                if (uri == null) {
                    return;
                }

                if (uri.length() <= 0) {
                    return;
                }

                if (cacheFileActive || cacheMap.hasItem(uri)) {
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);

                    // Only downloads of the current file, or ones this service queued, were
                    // counted in activeDownloads, so only those are decremented.
                    if (cacheFileActive || isQueued(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI");
                if (uri == null) {
                    return;
                }

                if (uri.length() <= 0) {
                    return;
                }

                if (cacheFileActive || cacheMap.hasItem(uri)) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);

                    final String errorMessage = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // the error message is sent in the file extra
                        final Intent errorIntent = new Intent();

                        errorIntent.setAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.FILE", errorMessage);

                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Same accounting as for CANCELLED: only counted downloads release the
                    // counter.
                    if (cacheFileActive || isQueued(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from the audio cache updater service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The updater has stored the downloaded flag in another cache file. Autoplay for such
            // downloads fires only here, after that write.
            if ("com.example.lagu_didi_kempot.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.KEY");
                if (uri == null) {
                    return;
                }

                if (uri.length() <= 0) {
                    return;
                }

                final String path = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.PATH");

                final boolean autoplay = intent.getBooleanExtra("com.example.lagu_didi_kempot.offline.extra.AUTOPLAY", false);

                if (autoplay) {
                    PendingIntent pi = intent.getParcelableExtra("com.example.lagu_didi_kempot.offline.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // The counter is released only for URIs this service queued. Others are still
                // broadcast as downloaded.
                if (isQueued(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(uri, path);

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(uri, path);
                }
            } else if ("com.example.lagu_didi_kempot.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.KEY");
                if (uri == null) {
                    return;
                }

                if (uri.length() <= 0) {
                    return;
                }

                // Cancelled and failed updates broadcast nothing. They only release the download
                // slot if this service queued the URI.
                if (isQueued(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.lagu_didi_kempot.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.KEY");
                if (uri == null) {
                    return;
                }

                if (uri.length() <= 0) {
                    return;
                }

                if (isQueued(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Static reference to a map of all existing {@link AudioCacheMap} instances.
     */
    static private Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Static method to get the default cache size.
     * @return Default number of items that can be cached.
     */
    static int getDefaultCacheSize() {
        // Capacity passed to every AudioCacheMap this service creates.
        return 1024;
    }

    /**
     * The name of the current cached file.
     */
    private String currentFilename = "";

    /**
     * The name of a cached file which is to be loaded once the current save has finished.
     */
    private String queuedFilename = "";

    /**
     * The name of the cached file which is currently being loaded.
     */
    private String loadingFilename;

    /**
     * The name of the cached file which is currently being saved.
     */
    private String savingFilename;

    /**
     * The time when the cache was last saved to disk.
     */
    private long lastSaveTime;

    /**
     * The time when the cache was last updated after file load or a file download status change.
     */
    private long lastChangeTime;

    /**
     * The current number of active file downloads.
     */
    private int activeDownloads;

    /**
     * Keys of downloads which were started or reported by the downloader and have not finished yet.
     */
    private Set<String> pendingDownloads;

    /**
     * The callback that is invoked by the cache map once a file is deleted.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        // Called by the cache map after it deletes an item's file. A failed delete becomes an
        // error broadcast carrying the path.
        @Override
        public void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The {@link AudioCacheMap} instance of the current cached file.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * The callback that is invoked by cache maps whenever the status of cached file is updated.
     */
    private CacheStatusListener statusCallback = new CacheStatusListener() {
        @Override
        public void onCacheStatusChanged(String uri, CacheItem.Status status) {
            // Every status change marks the cache dirty, so saveIfChanged will write it.
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(uri, status);

            // The change is forwarded to the optional outer listener after the broadcast.
            if (statusListener != null) {
                statusListener.onCacheStatusChanged(uri, status);
            }
        }
    };

    /**
     * A notification which is displayed while file downloads are active.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The notification manager instance used to display the notification.
     */
    private NotificationManager notificationManager;

    /**
     * Broadcast manager instance for registering/unregistering
     * receivers and sending broadcasts.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Broadcast receiver for responses from the file saver.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Broadcast receiver for responses from the file loader.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Broadcast receiver for responses from the file downloader service.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Broadcast receiver for responses from the audio cache updater service.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A listener which is notified of cache item status events.
     */
    private CacheStatusListener statusListener;

    /**
     * Make sure the cache is saved to disk if there were any changes since last save.
     */
    private void saveIfChanged() {
        // Writes under currentFilename, so nothing is saved while no file is current, because
        // startSaver rejects an empty name.
        if (hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Get the notification builder instance used to create a notification
     * which is displayed while file downloads are active.
     * @return {@link NotificationCompat.Builder}
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is created once and reused. setContentText changes this shared instance,
            // so every build shows the last text set. The channel id matches the channel created
            // in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    /**
     * Check if there are any unsaved changes that need to be written to disk.
     * @return {@code true} is there are changes which have not been written to disk yet.
     */
    private boolean hasPendingChanges() {
        // Both times start at 0, so a new instance has no pending changes until a status change,
        // load or merge happens.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Add a cache map instance to the static list of existing maps.
     * @param filename    The name used in the key parameter.
     * @param map         The instance of the cache map.
     */
    static public void registerCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored. A null map removes the entry for that name.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Find a cache map instance with the specified name in the map list.
     * @param filename  Name of the map to look for.
     * @return {@link AudioCacheMap}
     */
    static public AudioCacheMap getCacheMap(String filename) {
        return ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) ? cacheMaps.get(filename) : null;
    }

    /**
     * Add an entry for the specified filename to internal shared preferences so that
     * we can remember that the file was not found and avoid wasting resources next time.
     * @param context   Parent context.
     * @param filename  Name of the cached file which was not found on disk.
     */
    static private void markNotFound(Context context, String filename) {
        // Records under "notfound_" plus the filename in the "AudioCacheService" preferences.
        // mergeAndDelete reads the same key.
        if ((filename == null) || (filename.length() <= 0)) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Show an ongoing notification while files are being downloaded.
     * @param notification The instance of the notification which is supposed to be displayed.
     */
    private void showForegroundNotification(Notification notification) {
        // Every call adds one active download and must be balanced by a DOWNLOADED, CANCELLED or
        // ERROR result. Calling startForeground again with the same id updates the existing
        // notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Start the loader service which reads a cached file from disk into an {@link AudioCacheMap} instance.
     *
     * @param filename    The name of the cached file which is to be loaded from disk.
     */
    final void startLoader(String filename) {
        // A request for the file already being loaded is skipped. loadingFilename is set before
        // the service starts, so results can be matched to it.
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFilename)) {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(loadIntent);

            // A queued load for this same file is now served, so the queue is cleared.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Start the saver service which writes the in-memory {@link AudioCacheMap} data into a file.
     *
     * @param filename    The name of the cached file which is to be saved to disk.
     * @param map         The instance of the cache map which holds the data.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // At most one save per filename runs at a time. A second request for the filename already
        // being saved is dropped, not queued.
        if ((filename == null) || (filename.length() <= 0) || (map == null) || filename.equals(savingFilename)) {
            return;
        }

        final Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // The save intent carries only the filename, so the map must be in the registry under that
        // name before the saver starts.
        registerCacheMap(filename, map);

        saveIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME", filename);

        savingFilename = filename;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AudioCacheService.this.startForegroundService(saveIntent);
        } else {
            AudioCacheService.this.startService(saveIntent);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Set a new active cache file. Since each file uses its own cache map instance, the
     * in-memory cache map needs to be updated whenever we select a different file.
     *
     * @param filename              The name (unique identifier) of the cached file.
     * @param mergeWithExistingMap  {@code true} if there is an existing map instance which is to be merged with the map being loaded.
     */
    private void setCurrentFilename(String filename, boolean mergeWithExistingMap) {
        // If no map is registered, a load is started and, with merge asked for, the in-memory map
        // stays current under the new name; otherwise a new empty map becomes current at once.
        // The LOADED broadcast later calls this again with merge enabled to adopt the loaded map.
        AudioCacheMap cacheMap = getCacheMap(filename);

        if (cacheMap == null) {
            if (!mergeWithExistingMap || (this.cacheMap == null)) {
                this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            }
            this.cacheMap.statusListener = statusCallback;

            registerCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            // A registered map may have had its callbacks cleared in onDestroy, so they are
            // attached again before it becomes current.
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusCallback;

            if (mergeWithExistingMap && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
                cacheMap.merge(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        // Set after the map swap. The LOADED handler accepts a load only when its filename equals
        // this value.
        currentFilename = filename;
    }

    /**
     * Broadcast a notification that a new cached media file has been downloaded to
     * the cache directory and added to the cache map.
     * @param fromUri The URI from which the file was downloaded.
     * @param toPath Full path of the downloaded file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();

        intent.setAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a notification that a file is about to be downloaded from the specified URL
     * and that it will be stored at the specified path once the download complete.
     * @param fromUri Source file URI.
     * @param toPath Filesystem path where the file will be stored.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent intent = new Intent();

        intent.setAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a notification that a new cached media file already exists in the
     * cache directory and no download was performed.
     * @param fromUri The URI from which the file would've been downloaded if it didn't exist.
     * @param toPath Full path of the downloaded file.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        final Intent intent = new Intent();

        intent.setAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a notification that a cached item was deleted, so
     * that UI elements can also make the appropriate updates.
     * @param key Filename or resource URI.
     * @param path Full path of the file that was deleted.
     */
    final void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();

        intent.setAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI", key);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a notification that a cached item has changed status.
     *
     * @param key     Filename or resource URI.
     * @param status  Updated status of the cached item.
     */
    private void broadcastStatusChanged(String key, CacheItem.Status status) {
        final Intent intent = new Intent();

        intent.setAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.STATUS", status.name());
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a file loader or saver task was cancelled.
     * @param filename Filename.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a generic error without a message or file.
     */
    final void broadcastError() {
        final Intent intent = new Intent();

        intent.setAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        final Intent intent = new Intent();

        intent.setAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a notification that a cached file has been completely loaded into memory
     * and is now available for use.
     * @param filename Cache filename.
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a notification that the cache has been written to disk.
     * @param filename Cache filename.
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Add file to list of pending downloads so we can track which
     * downloaded files come from our downloader requests.
     * @param uri The URI from which the file is supposed to be downloaded.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Check if an incoming download broadcast was caused by this service.
     * @param uri The URI from which the file was downloaded.
     * @return {@code true} if this service was responsible for starting the download.
     */
    final boolean isQueued(String uri) {
        return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }

    @Override
    public final void updateStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        // After onDestroy the map is null, and these accessors return empty values instead of
        // throwing.
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        return (cacheMap != null) ? cacheMap.hasItem(key) : false;
    }

    @Override
    public final boolean isDownloaded(String key) {
        return (cacheMap != null) ? cacheMap.isDownloaded(key) : false;
    }

    @Override
    public final String getFilePath(String key) {
        return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
    }

    @Override
    public final String getTempPath(String key) {
        return (cacheMap != null) ? cacheMap.getTempPath(key) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getCacheDirectory() : "";
    }

    @Override
    public final void setItemValue(String key, int extra) {
        if (cacheMap != null) {
            cacheMap.setExtra(key, extra);
        }
    }

    @Override
    public final void setItemValueWithStatus(String key, int extra, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setExtraWithStatus(key, extra, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    @Override
    public final void setActiveFile(String filename) {
        // filename must not be null. Switching to the current file does nothing. With no file
        // current, the unnamed in-memory map is merged into the new file's map. Otherwise the old
        // map is saved under its old name and the new file is opened without merging.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    setCurrentFilename(filename, true);
                    return;
                }

                // Re-registering keeps the same instance reachable for the saver and for a later
                // switch back.
                registerCacheMap(currentFilename, cacheMap);

                saveCache(currentFilename);
            }

            setCurrentFilename(filename, false);
        }
    }

    @Override
    public final void mergeAndDelete(String filename) {
        // filename must not be null. Files marked not found, and the current file, are never
        // merged.
        if (filename.length() <= 0) {
            return;
        }

        final SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        boolean markedNotFound = (filename.length() <= 0) ? false : ((prefs != null) ? prefs.getBoolean("notfound_" + filename, false) : false);

        if (markedNotFound || filename.equals(currentFilename)) {
            return;
        }

        final Intent loadIntent = new Intent(this, AudioCacheLoader.class);

        loadIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME", filename);
        loadIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.MERGE_AND_DELETE", true);

        startService(loadIntent);
    }

    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight returns true without showing the notification again, so
        // activeDownloads is not counted twice for it.
        if (isQueued(uri)) {
            return true;
        }

        if ((cacheMap == null) || (uri == null) || (uri.length() <= 0)) {
            return false;
        }

        // An already downloaded item whose file still exists is reused unless overwrite is set. If
        // its file is missing, it is downloaded again.
        if (!overwrite && cacheMap.isDownloaded(uri)) {
            final String path = cacheMap.getFilePath(uri);
            if (new File(path).exists()) {
                cacheMap.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }

        if (!NetworkUtil.isAvailable()) {
            return false;
        }

        // Counted only here, once the download is handed to the downloader, whose result
        // balances it; the early returns above get no result.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

        final File file = new File(cacheMap.getCacheDirectory());
        // Creates the cache directory before the downloader writes into it.
        file.mkdirs();

        // The item filename is assigned first, so getFilePath below returns the target path for
        // TO_PATH.
        cacheMap.setFilename(uri, cacheMap.createFilename(uri));

        final Intent downloadIntent = new Intent(this, FileDownloader.class);

        downloadIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI", uri);
        downloadIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.TO_PATH", cacheMap.getFilePath(uri));
        downloadIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file active now. Results come back with it and decide
        // whether they apply to the current map or go to the updater.
        downloadIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        downloadIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.OVERWRITE", overwrite);

        final ArrayList<String> unacceptableTypes = new ArrayList<>();

        // A response with this MIME type is not accepted as an audio file.
        unacceptableTypes.add("text/html");

        downloadIntent.putStringArrayListExtra("com.example.lagu_didi_kempot.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startService(downloadIntent);

        // From here on, isQueued(uri) is true until a result broadcast removes the URI.
        addPendingDownload(uri);

        return true;
    }

    @Override
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.Status status = cacheMap.getStatus(uri);

            // Only queued or running downloads have a request to cancel. The outcome arrives later
            // as a CANCELLED broadcast.
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                final Intent cancelIntent = new Intent("com.example.lagu_didi_kempot.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.lagu_didi_kempot.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteCache(final String uri) {
        // Returns false when nothing is deleted up front. True means the delete has started or
        // that there was no file. The actual result arrives asynchronously as a DELETED or ERROR
        // broadcast.
        if ((cacheMap == null) || (uri == null) || (uri.length() <= 0)) {
            return false;
        }

        if (!cacheMap.isDownloaded(uri)) {
            return false;
        }

        final String path = cacheMap.getFilePath(uri);
        if ((path != null) && (path.length() > 0)) {
            if (new File(path).exists()) {
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                    @Override
                    public void onCompleted(boolean result) {
                        if (result) {
                            cacheMap.setDownloaded(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

                fileDeleteTask.execute(path);
            } else {
                // The file is already gone, so only the flags are reset and no broadcast is sent.
                cacheMap.setDownloaded(uri, false);
                cacheMap.setStatus(uri, CacheItem.Status.READY);
            }
        }

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Low importance, hidden on the lock screen and without badge, lights or vibration,
            // since the notification only shows download progress.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map. It is replaced only if it is missing or
        // is the shared EMPTY instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }

        cacheMap.statusListener = statusCallback;

        //
        //  Register receivers.
        //

        if (downloaderReceiver == null) {
            final IntentFilter downloaderFilter = new IntentFilter("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.example.lagu_didi_kempot.offline.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.example.lagu_didi_kempot.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.lagu_didi_kempot.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);

                // The saving and loading names are reset whenever their receiver is registered, so
                // no earlier value blocks the first save or load.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.example.lagu_didi_kempot.offline.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.example.lagu_didi_kempot.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.lagu_didi_kempot.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.lagu_didi_kempot.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter updaterFilter = new IntentFilter("com.example.lagu_didi_kempot.offline.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.example.lagu_didi_kempot.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.lagu_didi_kempot.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        //
        //  Unregister receivers.
        //

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Results arriving after unregistering are never delivered, so the tracked names are
            // cleared to avoid matching stale work.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //
        //  Save cache.
        //

        saveIfChanged();

        //
        //  Remove callbacks and references.
        //

        if (cacheMap != null) {
            // The save above starts before the map is detached. startSaver registered the map
            // under currentFilename, so the saver can still find it by name after this service
            // drops its own reference.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. A null action throws here.
        String intentAction = intent.getAction();

        if (intentAction.equals("com.example.lagu_didi_kempot.offline.AudioCache.action.START")) {
            // nothing to do
        } else if (intentAction.equals("com.example.lagu_didi_kempot.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME");

            // A missing or empty filename falls back to the current file. If neither is set,
            // startSaver ignores the request.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("com.example.lagu_didi_kempot.offline.extra.ONLY_IF_CHANGED", false);

            // ONLY_IF_CHANGED skips the save when nothing changed since the last successful save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (intentAction.equals("com.example.lagu_didi_kempot.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME");

            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            startLoader(filename);
        } else if (intentAction.equals("com.example.lagu_didi_kempot.offline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (intentAction.equals("com.example.lagu_didi_kempot.offline.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI");

            final boolean overwrite = intent.getBooleanExtra("com.example.lagu_didi_kempot.offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.lagu_didi_kempot.offline.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.lagu_didi_kempot.offline.extra.AUTOPLAY_INTENT");

            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (intentAction.equals("com.example.lagu_didi_kempot.offline.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FROM_URI");

            deleteCache(uri);
        }

        // The system does not recreate this service after killing it unless new start intents are
        // pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
