/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file with an age
 * check, expanding the current playlist with tracks from string-array resources, and saving the
 * current playlist. Each step records its progress as a PlaylistStatus, kept both in a field and
 * in a private SharedPreferences file, so the static isLoading, isExpanding and isSaving helpers
 * can answer from any context. Results go out as local broadcasts carrying the file name, the
 * playlist id or the status name. The static currentPlaylist is set just before a loaded or
 * expanded broadcast is sent. A CANCEL intent is caught in onStartCommand on the main thread and
 * flags the running file handler and builder, and the worker checks those flags once its step
 * returns.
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

public class Audioplayer_1590156738_a3a5e66d78_PlaylistManager extends IntentService
{
    /**
     * Action names select the branch in onHandleIntent; of these, only LOAD has a factory method
     * in this class.
     */
    private static final String ACTION_LOAD = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager.action.CANCEL";
    
    /**
     * These are sent through LocalBroadcastManager, so only receivers in this app process get
     * them, and each is sent with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Only written on outgoing broadcasts: the status name on not-loaded and error broadcasts, and
     * the playlist id on loaded, expanded and some error broadcasts.
     */
    private static final String EXTRA_STATUS = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Status lives in this private preferences file under the plain key STATUS, not under
     * PREFS_KEY_PREFIX; the prefix is only handed out by getPrefix.
     */
    private static final String PREFS_FILE_NAME = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager";
    private static final String PREFS_KEY_PREFIX = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager.";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance and is shared with code using
     * getCurrentPlaylist and setCurrentPlaylist; EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because the worker thread replaces these for each request, while onStartCommand and
     * onDestroy read them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistFile fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory mirror of the persisted status; broadcasts read it for EXTRA_STATUS, and onDestroy
     * reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a CANCEL intent; the worker checks it after loading and before
     * building an expanded playlist.
     */
    private volatile boolean cancelled;

	/**
	 * The name passed to super names the worker thread; status starts as UNKNOWN in memory only,
	 * and nothing reaches preferences until setStatus is called.
	 */
	public Audioplayer_1590156738_a3a5e66d78_PlaylistManager()
    {
        super("Audioplayer_1590156738_a3a5e66d78_PlaylistManager");
        
        this.status = PlaylistStatus.UNKNOWN;
    }
    
	/**
	 * Reads the status persisted by setStatus, so callers can ask without a service instance;
	 * missing prefs or an absent key yield UNKNOWN, and a stored string must be the name of a
	 * PlaylistStatus constant for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        
        prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(PREFS_KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    public static String getPrefix()
    {
    	return PREFS_KEY_PREFIX;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand run can
     * end by calling savePlaylist.
     */
    static boolean isLoading(ContextWrapper c)
    {
    	PlaylistStatus status = readStatus(c);
    	
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper c)
    {
    	return (readStatus(c) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper c)
    {
    	PlaylistStatus status = readStatus(c);
    	
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read;
     * without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent;
        
        intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590156738_a3a5e66d78_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
            
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
     * status is left unchanged.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        long currentTime, age;
        
        fileHandler = new Playlist.PlaylistFile();
        
        if (fileHandler != null)
        {
            try
            {
                // The clock is read before open, so the time spent opening does not count toward
                // the file's age.
                currentTime = System.currentTimeMillis();
                fileHandler.open(this, fileName);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed())
                {
                    age = currentTime - fileHandler.timestamp;
                    
                    // Example with a max age of one day (86,400,000 ms): a file stamped two days
                    // earlier has age 172,800,000 and is STALE, and a timestamp later than now
                    // gives a negative age and is also STALE; a max age of 0 or less skips both
                    // checks.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // On success AudioService is told here, but currentPlaylist is not set;
                        // broadcastPlaylistLoaded does that later.
                        playlist = fileHandler.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (fileHandler.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e1)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e2)
            {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Null or empty arguments fail before any file handler is created; otherwise the status goes
     * to SAVING, then either SAVED with a saved broadcast or ERROR_SAVING with an error broadcast
     * on IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileHandler with the writing handler means a CANCEL arriving now flags
            // this handler, but onDestroy leaves it alone while the status is SAVING.
            fileHandler = new Playlist.PlaylistFile(playlist);
            
            if (fileHandler != null)
            {
                try
                {
                    fileHandler.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Created in onCreate, before any onHandleIntent call, so every broadcast helper can rely
        // on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // cancel any processing
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isStarted() || fileHandler.isRunning()))
        {
            // Only the state is marked cancelled; while the status is SAVING, the handler is left
            // untouched.
            fileHandler.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        
        // The builder is cancelled only while it is started or running; a finished builder keeps
        // its state.
        if (expander != null && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        Playlist playlist = null;
        String fileName = null;
        long maxAgeMilliSecs = 0;
        boolean saveAfterExpanding = false;
        
        if (intent != null)
        {
            // onHandleIntent handles one intent at a time on the worker thread, so LOAD, EXPAND
            // and SAVE never overlap within one service instance.
            action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            
                // A null or empty name fails at once with ERROR_LOADING; the error broadcast has
                // no file name extra when the name was null.
                if (fileName != null && !"".equals(fileName))
                {
                	playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    
                    // Any of the three cancel flags wins over the result, so a playlist read just
                    // before a CANCEL gets no loaded broadcast, and currentPlaylist stays as it
                    // was.
                    if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        if (playlist == null)
                        {
                            // Reached for stale, missing, unreadable or failed files; receivers
                            // tell these apart by EXTRA_STATUS, which loadPlaylist has already
                            // set.
                            broadcastPlaylistNotLoaded(fileName);
                        }
                        else
                        {
                            broadcastPlaylistLoaded(playlist, fileName);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Playlist sourcePlaylist;
                String playlistId;
                
                setStatus(PlaylistStatus.EXPANDING);
                        
                // The static field is read once into a local, so a setCurrentPlaylist call during
                // the build cannot swap the source mid-run.
                sourcePlaylist = currentPlaylist;
                
                if (sourcePlaylist != null)
                {
                    playlistId = sourcePlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only with the flag set and a name other than ""; a null name
                    // still passes this test and then fails in savePlaylist with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    // A CANCEL received before this point ends the run before any builder exists,
                    // and the error carries the source playlist's id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                    	if (sourcePlaylist != null)
                    	{
                    		resources = getResources();
                    		
                            if (resources != null)
                            {
                            	// The builder starts from the source id and title and copies
                            	// description, artwork, author and category, so the expanded
                            	// playlist keeps the source metadata and gains the resource
                            	// tracks.
                            	expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            	if (expander != null)
                            	{
                            		files = resources.getStringArray(filesResId);
                            		titles = resources.getStringArray(titlesResId);
                            		descriptions = resources.getStringArray(descriptionsResId);
                            		trackTypes = resources.getStringArray(trackTypesResId);
                            		
                            		expander.description = sourcePlaylist.description;
                            		expander.artwork = sourcePlaylist.artwork;
                            		expander.author = sourcePlaylist.author;
                            		expander.category = sourcePlaylist.category;
                            		
                            		playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            	}
                            	else
                            	{
                            		playlist = null;
                            	}
                            }
                            else
                            {
                            	playlist = null;
                            }
                    	}                    	
                    }
                    
                    // The builder's own cancel flag is checked after build, so a CANCEL during
                    // addTracks or build yields CANCELLED_EXPANDING instead of a result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlist == null)
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else
                        {
                            // Order matters: the status becomes EXPANDED, then AudioService is
                            // told, then the broadcast sets currentPlaylist and sends; the
                            // optional save runs last and moves the status on through SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // AudioService receives the expanded playlist. The broadcast then makes
                            // it current.
                            AudioService.onPlaylistExpanded(playlist);
                            
                            broadcastPlaylistExpanded(playlist);
                            
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, fileName);
                            }
                        }
                    }
                }
                else
                {
                    // With no current playlist to expand, the error broadcast carries only the
                    // status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // SAVE writes whatever currentPlaylist holds at this moment; savePlaylist reports
                // ERROR_SAVING if it is null.
                playlist = currentPlaylist;
                fileName = intent.getStringExtra(EXTRA_FILENAME);
            
                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while a request may be running on the worker, so cancelling
        // works by setting flags that the worker checks afterward.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (fileHandler != null)
            {
            	fileHandler.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
            if (expander != null)
            {
            	expander.cancel();
            }
            stopSelf();
        }
        
        // The CANCEL intent is still passed to super, so it is queued and later reaches the empty
        // CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        
        prefs = this.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Keeps the field and the preferences in step: broadcasts read the field, and the static
     * helpers read the preferences.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	writeStatus(PREFS_KEY_STATUS, status);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName)
    {
        Intent intent;
        
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is assigned before sending, so receivers calling getCurrentPlaylist see
        // the loaded playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistNotLoaded(String fileName)
    {
        Intent intent;
        
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        Intent intent;
        
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with the loaded broadcast, the expanded playlist becomes current before any receiver
        // runs.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent;
        
        intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Both identifiers are optional and added only when non-null; EXTRA_STATUS always comes from
     * the status field, so callers must set the status before calling this.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent;
        
        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
        	intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
