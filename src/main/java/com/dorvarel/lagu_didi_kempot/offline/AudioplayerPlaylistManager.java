/*
 * Runs playlist work in the background, handling one queued intent at a time, and reports each
 * outcome through app-local broadcasts. LOAD reads a playlist file, rejects it if it is older than
 * the allowed age, and keeps it in a static current playlist. EXPAND builds a fuller playlist from
 * four string-array resources, and can then save it. SAVE writes the current playlist to a file.
 * Every status change is also written to a private shared-preferences file, so the static query
 * helpers work even when no service instance exists. CANCEL is intercepted in onStartCommand
 * rather than queued, so it can interrupt work that is already running.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand instead.
     */
    private static final String LOAD =
            "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager.action.LOAD";
    private static final String EXPAND =
            "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager.action.EXPAND";
    private static final String SAVE =
            "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager.action.SAVE";
    private static final String CANCEL =
            "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager.action.CANCEL";

    /**
     * Extra keys used both in request intents and in the reply broadcasts; replies carry FILENAME,
     * STATUS and PLAYLIST_ID.
     */
    private static final String FILENAME = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS =
            "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID =
            "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID =
            "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING =
            "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // key of the status entry in the shared preferences
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every reply below can use
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread. They keep the most recent builder and file handle so that a cancel
     * can reach work in progress; they are never cleared afterwards.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Set only by a CANCEL and never reset, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus keeps it in step with the preference, and
     * broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives the service instance. EXPAND and SAVE read it; a successful LOAD or
     * EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1590156742_3862b33814_PlaylistManager");
    }

    static Intent createLoadIntent(Context context,
                                   String filename)
    {
        // Explicit intent, so it reaches this service regardless of intent filters.
        Intent intent = new Intent(LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A value of 0 turns off the staleness check, because loadPlaylist only applies it when
        // the maximum age is positive; an intent without this extra would fall back to one day in
        // onHandleIntent.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it still reflects the last run after the service is
     * destroyed. It is the same file saveStatusPref writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN until some run has written a status. A stored string that is not an enum
        // name would make valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // EXPANDING counts as busy in both this helper and isSavingOrExpanding.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every action except CANCEL goes straight to IntentService, which queues it for
        // onHandleIntent on the worker thread.
        if (intent == null || !CANCEL.equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }

        // Runs on the main thread at once, even while the worker is still in the middle of a load
        // or expansion.
        cancelled = true;

        if (fileLoader != null) {
            fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (expander != null) {
            expander.cancel();
        }

        // After stopping, the CANCEL intent is still handed to the queue, where onHandleIntent
        // does nothing with it.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME);
            // A missing extra means one day; createLoadIntent always sends 0, which disables the
            // check.
            long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A null or empty name is rejected before any file is opened, with an ERROR_LOADING
            // broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is tested first, so a cancelled load reports CANCELLED_LOADING rather
            // than "not loaded". The expander test can also catch a builder left over from an
            // earlier EXPAND in this same instance.
            if (cancelled
                    || (fileLoader != null && fileLoader.isCancelled())
                    || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                Intent reply = new Intent();
                reply.setAction(
                        "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(STATUS, status.name());
                reply.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(reply);
                return;
            } else if (playlist != null) {
                Intent reply = new Intent();
                reply.setAction(
                        "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager.broadcast.PLAYLIST_LOADED");
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced only when a load succeeds.
                currentPlaylist = playlist;
                reply.putExtra(FILENAME, filename);
                reply.putExtra(PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(reply);
            }
        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(FILENAME);
            // Saves whatever the static current playlist holds; savePlaylist reports its own
            // errors and success.
            savePlaylist(currentPlaylist, filename);
        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            // Missing ids default to 0, so callers need to supply all four array resource ids.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // The save requires both a non-empty filename and the flag. A null filename passes
            // this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

            Playlist expanded;
            // A cancel that arrived earlier skips the expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                expanded = expandPlaylist(playlist, filesResId, titlesResId,
                        descriptionsResId, trackTypesResId);
            }

            // Catches a cancel that arrived while the builder was running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expanded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the expanded playlist before the broadcast goes out and
            // before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null) {
                Intent reply = new Intent();
                reply.setAction(
                        "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                reply.putExtra(PLAYLIST_ID, expanded.id);
                broadcastManager.sendBroadcast(reply);
            }

            // Runs after the expanded broadcast, so the status moves on from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expanded, filename);
            }
        } else if (CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Opens the file, checks for cancellation or failure, checks the file's age, and only then
     * reads the playlist. It returns null on any problem, leaving the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        // Exception outcomes are collected here and applied once, after the try.
        PlaylistStatus status = null;
        if (fileLoader != null) {
            try {
                long loadStartTime = System.currentTimeMillis();
                fileLoader.open(this, filename);
                // A cancelled open returns without changing the status, which stays LOADING;
                // onHandleIntent then reports CANCELLED_LOADING.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    if (fileLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // Example: a load starting at 10,000,000 for a file stamped 9,000,000 gives an age
                // of 1,000,000 ms. That is below the one-day limit of 86,400,000, so the file is
                // fresh. A negative age, meaning a timestamp in the future, is also treated as
                // stale.
                long fileAgeMillis= loadStartTime - fileLoader.timestamp;
                if (maxAgeMillis > 0
                        && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set and AudioService is notified before onHandleIntent sends the loaded
                // broadcast.
                playlist = fileLoader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException notFound) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }

        if (status != null) {
            setStatus(status);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the save before any file is touched, with an ERROR_SAVING broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces fileLoader with a writer for this playlist. onDestroy leaves it uncancelled
        // while the status is SAVING.
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader == null) {
            return;
        }

        try {
            fileLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent reply = new Intent();
        reply.setAction(
                "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager.broadcast.PLAYLIST_SAVED");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(reply);
    }

    /**
     * Seeds a builder with the source playlist's id, title and metadata, reads the four string
     * arrays from resources, and returns whatever addTracks and build produce. The builder is
     * stored in the field so that a cancel can reach it.
     */
    private Playlist expandPlaylist(Playlist playlist,
                                    int filesResId,
                                    int titlesResId,
                                    int descriptionsResId,
                                    int trackTypesResId)
    {
        if (playlist == null) {
            return null;
        }

        Resources resources = getResources();
        if (resources == null) {
            return null;
        }

        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        if (expander == null) {
            return null;
        }

        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        // Metadata is copied onto the builder before addTracks and build run.
        expander.description = playlist.description;
        expander.artwork = playlist.artwork;
        expander.author = playlist.author;
        expander.category = playlist.category;
        return expander
                .addTracks(files, titles, descriptions, trackTypes)
                .build();
    }

    @Override
    public void onDestroy() {
        // An in-progress write is not cancelled when the service stops, but an unfinished load is.
        if (status != PlaylistStatus.SAVING
                && fileLoader != null
                && (fileLoader.isStarted() || fileLoader.isRunning()))
        {
            fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Status lives both in memory and in preferences; getStatus reads only the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PLAYLIST_STATUS, status);
    }

    public static  String getPreferencesName()
    {
        return "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager.";
    }

    /**
     * commit writes synchronously on the worker thread, so getStatus sees the new value as soon as
     * setStatus returns.
     */
    private void saveStatusPref(String prefName, PlaylistStatus pref) {
        SharedPreferences prefs = getSharedPreferences(
                "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, pref.name());
                editor.commit();
            }
        }
    }

    /**
     * Every error reply carries the current status, so receivers can tell the kinds of failure
     * apart. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent reply = new Intent();
        reply.setAction(
                "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(STATUS, status.name());
        if (filename != null) {
            reply.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            reply.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(reply);
    }

}
