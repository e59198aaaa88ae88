/*
 * Loads, expands and saves one playlist on a worker thread, handling one intent at a time, and
 * reports each outcome by local broadcast. onHandleIntent picks a branch from the intent action.
 * Load reads a playlist file and, when it is fresh enough, makes it the static current playlist.
 * Expand rebuilds the current playlist from four string-array resources and can then save it. Save
 * writes the current playlist to a named file. Each step records its status in a volatile field
 * and in shared preferences, so the static helpers can query it, and onStartCommand carries
 * cancellation into a step that is already running.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590156743_532feb5de6_PlaylistManager extends IntentService {
    /**
     * Preference file, action and broadcast names are built from this prefix, while extra keys use
     * the separate EXTRA_PREFIX.
     */
    private static final String PACKAGE_PREFIX = "com.example.lagu_didi_kempot.offline.Audioplayer_1590156743_532feb5de6.";
    private static final String PREFS_NAME = PACKAGE_PREFIX + "PlaylistManager";
    private static final String EXTRA_PREFIX = "com.example.lagu_didi_kempot.offline.PlaylistManager.extra.";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Applies only when a load intent has no max-age extra. createLoadIntent always passes 0,
     * which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final String BROADCAST_PREFIX = PACKAGE_PREFIX + "PlaylistManager." + "broadcast.";
    private static final String ACTION_PREFIX = PACKAGE_PREFIX + "PlaylistManager." + "action.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Static, so the value outlives one service instance and other classes can read it through
     * getCurrentPlaylist. A successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy change them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile store = null;
    private volatile Playlist.PlaylistBuilder builder = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a cancel intent in onStartCommand. onHandleIntent checks it after a load and
     * before an expand builds anything.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1590156743_532feb5de6_PlaylistManager() {
        super(Audioplayer_1590156743_532feb5de6_PlaylistManager.class.getSimpleName());
    }

    /**
     * Passing a max age of 0 makes load skip the staleness check, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590156743_532feb5de6_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file read is cancelled or fails, or when the file is stale, missing
     * or unreadable. In all but the cancel the status records why.
     */
    private Playlist load(String fileName, long maxAgeMilliseconds) {
        // Holds the outcome of the two caught exceptions until setStatus is called after the try.
        // Every other exit calls setStatus itself.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        Playlist newPlaylist = null;
        store = new Playlist.PlaylistFile();
        if (store == null) {
            return null;
        }
        try {
            // Compute age and compare to maxAge
            final long currentDate = System.currentTimeMillis();
            store.open(this, fileName);
            // A cancelled read returns null and leaves the status as it was. onHandleIntent then
            // sees store.isCancelled() and reports CANCELLED_LOADING.
            if (store.isCancelled() || store.hasFailed()) {
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return newPlaylist;
            }
            final long ageMilliseconds = currentDate - store.timestamp;
            // The check runs only for a positive max age. A timestamp in the future gives a
            // negative age and also counts as stale. Example: with a max of one day (86,400,000
            // ms) and a file written 25 hours ago, the age is 90,000,000, so the result is STALE.
            if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                setStatus(PlaylistStatus.STALE);
                return newPlaylist;
            }
            // Load new playlist from store
            newPlaylist = store.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent registers it as
            // current and broadcasts it.
            AudioService.onPlaylistLoaded(newPlaylist);
            return newPlaylist;
        } catch (FileNotFoundException fnfEx) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return newPlaylist;
    }

    /**
     * Lets other components read the last persisted status without a service instance. It returns
     * UNKNOWN when nothing has been stored. valueOf throws if the stored text is not a constant
     * name, and putStatus only ever stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences
                    .getString(STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Both ACTION_PREFIX and BROADCAST_PREFIX begin with this string.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX + "PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, gives ERROR_SAVING and an error broadcast
     * without touching the store. A successful write gives SAVED and a saved broadcast.
     */
    private void save(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // While the status is SAVING, onDestroy does not mark the store as cancelled.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistFile(playlist);
        if (store == null) {
            return;
        }
        try {
            store.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(fileName);
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * broadcastError and onDestroy read the field. putStatus persists the same value for
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String playlistFileName) {
        final Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        localBroadcastManager.sendBroadcast(saveIntent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before any broadcast
                // that follows, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so callers call setStatus before calling
     * this. The file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers all read the persisted status. EXPANDING counts as expanding, as loading
     * and as saving.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a file read that is still under way as cancelled, but leaves the store alone while a
     * save is running. Any running builder is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel a pending file read unless a save is running
        if (status != PlaylistStatus.SAVING && store != null
                && (store.isStarted() || store.isRunning())) {
            store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        // Cancel a running builder
        if (builder != null && (builder.isStarted() || builder.isRunning())) {
            builder.cancel();
        }
        // Call parent method
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoading reports true for the whole read.
            setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day. Intents from createLoadIntent carry 0, which
            // disables the check.
            long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Load
            Playlist playlist = load(fileName, maxAgeMilliseconds);
            // Verify against cancellation
            if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Null here means the file was stale, missing or unreadable. The status that load set
            // explains which, and it is sent in EXTRA_STATUS.
            if (playlist == null) {
                // Playlist could not be loaded
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            // Broadcast play list loaded to register as current
            if (playlist != null) {
                // The playlist is made current before the broadcast is sent, so a receiver calling
                // getCurrentPlaylist gets the new one.
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Register as current play list
                setCurrentPlaylist(playlist);
                // Add extras
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                localBroadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Get current loaded playlist
            final Playlist playlist = getCurrentPlaylist();
            // Expanding needs a playlist that an earlier load or expand made current.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Get parameters from intent
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Requires the flag and a non-empty name. A null name passes this check, and save then
            // rejects it with ERROR_SAVING.
            final boolean saveExpandedData =
                    !"".equals(fileName)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Expanded play list
            Playlist expandedPlaylist = null;
            // Verify cancellation
            if (cancelled) {
                // A cancel that arrived before building starts is reported with the playlist id.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                // Expand play list
                final Resources res = getResources();
                if (res != null) {
                    // Create and fill builder
                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (builder != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        builder.author = playlist.author;
                        builder.artwork = playlist.artwork;
                        builder.description = playlist.description;
                        builder.category = playlist.category;
                        // Expand play list
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Verify cancellation
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Notify service of the expanded playlist
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Broadcast play list expanded
                if (expandedPlaylist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Register as current play list
                    setCurrentPlaylist(expandedPlaylist);
                    // Add extras
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    localBroadcastManager.sendBroadcast(expandedIntent);
                }

                // The save runs after the expanded broadcast, so its SAVED or error broadcast
                // follows EXPANDED.
                if (saveExpandedData) {
                    save(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // save sets SAVING again, or ERROR_SAVING if there is no current playlist or the name
            // is empty.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            fileName = intent.getStringExtra(EXTRA_FILENAME);
            save(playlist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent is delivered, so a cancel takes
        // effect while an earlier intent is still being handled. The cancel intent is still passed
        // to super, which queues it to reach the empty branch in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Cancel file operation
            if (store != null) {
               store.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }

            // Cancel builder
            if (builder != null) {
                builder.cancel();
            }

            // Stop service
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
