/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so the static helpers at the bottom can report
 * progress without binding to the service. LOAD reads a PlaylistFile and, on success, stores the
 * result in the static current playlist. EXPAND rebuilds that playlist from four string-array
 * resources and can then save it, and SAVE writes it to a named file. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the live loader and builder while another intent
 * may still be running.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.dorvarel.lagu_didi_kempot.offline.Playlist.PlaylistBuilder;
import com.dorvarel.lagu_didi_kempot.offline.Playlist.PlaylistFile;
import com.dorvarel.lagu_didi_kempot.offline.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590156740_5911517cc3_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_SAVED = "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String EXTRA_FILENAME = "com.example.lagu_didi_kempot.offline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example.lagu_didi_kempot.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.example.lagu_didi_kempot.offline.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.example.lagu_didi_kempot.offline.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.example.lagu_didi_kempot.offline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.lagu_didi_kempot.offline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.lagu_didi_kempot.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.lagu_didi_kempot.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.lagu_didi_kempot.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String PREFS_NAME = "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager";
	static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service in the process and outlives
	 * onDestroy. A successful LOAD or EXPAND replaces it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistBuilder builder;
	private volatile PlaylistFile loader;
	/**
	 * Only ever set to true, in onStartCommand, so every LOAD or EXPAND this instance handles
	 * afterwards reports a cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audioplayer_1590156740_5911517cc3_PlaylistManager() {
		super("Audioplayer_1590156740_5911517cc3_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590156740_5911517cc3_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null for a stale, missing, failed or cancelled file. A cancelled loader that has not
	 * failed sets no status here, and onHandleIntent then reports the cancellation. Example:
	 * maxAge is one day (86,400,000 ms) and the timestamp is two days old, so age is 172,800,000,
	 * the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// Sampled before open, so the age is measured from the start of this call rather
				// than after the read.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A negative age means the file's timestamp is ahead of the clock, and it
					// counts as stale just like one that is too old.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored text comes from putStatus via
	 * name(), and valueOf throws IllegalArgumentException if the text is not a constant of the
	 * enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String s = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}
	
	/**
	 * Shared by the ACTION_ and BROADCAST_ constants but not by the EXTRA_ or PREFS_ ones.
	 */
	public static String getActionPrefix() {
		return "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING. The error broadcast then leaves out a null filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// If we get here then either param validation failed or the save failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes the field and the preference together, so a broadcast built from the field and a
	 * status read by the static helpers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent bint = new Intent();
		bint.setAction(BROADCAST_PLAYLIST_SAVED);
		bint.addCategory(Intent.CATEGORY_DEFAULT);
		bint.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bint);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * The reported status comes from the field, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bint = new Intent();
		bint.setAction(BROADCAST_ERROR);
		bint.addCategory(Intent.CATEGORY_DEFAULT);
		bint.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bint.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bint.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bint);
	}


	// ----------------------------------------------------------------------
	// Service lifecycle overrides
	// ----------------------------------------------------------------------

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so it must be ready before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone during SAVING so that a write in progress is not marked
		// cancelled. The builder is cancelled whenever it has started or is running.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isStarted() || loader.isRunning()) {
				loader.state = PlaylistFileState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isStarted() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, age);
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent bint = new Intent();
						bint.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bint.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						bint.putExtra(EXTRA_STATUS, status.name());
						bint.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bint);
					} else if (playlist != null) {
						Intent bint = new Intent();
						bint.setAction(BROADCAST_PLAYLIST_LOADED);
						bint.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist changes only on a successful load, so a failed load
						// keeps the previous one for EXPAND and SAVE.
						currentPlaylist = playlist;
						bint.putExtra(EXTRA_FILENAME, filename);
						bint.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(bint);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanding = currentPlaylist;
				Playlist expanded = null;
				if (expanding != null) {
					final String playlistId = expanding.id;
					// Each ID defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an ID that matches no resource.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int names = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a non-empty filename. A null filename still passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expanding.id);
						return;
					} else if (expanding != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new PlaylistBuilder(expanding.id, expanding.title);
							if (builder != null) {
								String[] audios = res.getStringArray(files);
								String[] titles = res.getStringArray(names);
								String[] descriptions = res.getStringArray(descs);
								String[] trackTypes = res.getStringArray(types);
								builder.description = expanding.description;
								builder.author = expanding.author;
								builder.category = expanding.category;
								builder.artwork = expanding.artwork;
								expanded = builder.addTracks(audios, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while the build is running takes precedence even if
					// build returned a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The order is: AudioService is notified, then the expanded broadcast
							// is sent, then the optional save runs. A failed save therefore
							// follows an already reported expansion.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								Intent bint = new Intent();
								bint.setAction(BROADCAST_PLAYLIST_EXPANDED);
								bint.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								bint.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(bint);
							}
							if (save) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only after its parameters pass the check, so
				// invalid input moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing. The cancellation was set directly
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so a cancel reaches a load or
		// build that is already running. The CANCEL intent is still queued and does nothing when
		// it is handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistFileState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	// ----------------------------------------------------------------------
	// Static helper methods
	// ----------------------------------------------------------------------
	
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it works from any context without a reference to the
		// service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, so while an expand is running both isLoading and
		// isExpanding return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, to match an expand that may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


}
