/*
 * Shows the playlist's tracks in a two-column grid and plays them through the cache service and
 * AudioService. On create it registers local receivers for playlist and cache broadcasts, binds
 * AudioCacheService and asks Audioplayer_1590156738_a3a5e66d78_PlaylistManager to load the saved
 * playlist. A not-loaded reply starts an expand from resources, and a loaded or expanded reply
 * fills the track list. Any cache broadcast redraws every row, and each row's status comes from
 * the bound cache API. Track info uses the Activity's managed dialogs: a reading dialog while the
 * tags load, then an info dialog built from the info fields.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a status line above the playlist's tracks in a grid. A tap plays a track
 * from the audio cache; a long press offers its info or deleting its download.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Name of the cache file the bound service is switched to when it connects.
     */
    static final String CACHE_FILE = "audio_cache";

    private static final String PLAYLIST_ACTION = Audioplayer_1590156738_a3a5e66d78_PlaylistManager.getPrefix() + "action.";
    private static final String PLAYLIST_BROADCAST = Audioplayer_1590156738_a3a5e66d78_PlaylistManager.getPrefix() + "broadcast.";
    /**
     * This prefix is fixed, while the action and broadcast prefixes come from the manager's
     * getPrefix.
     */
    private static final String PLAYLIST_EXTRA = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.";
    private static final String CACHE_BROADCAST = "com.example.lagu_didi_kempot.offline.AudioCache.broadcast.";

    /**
     * onCreateDialog builds the dialog for each id once, and that dialog is reused until
     * removeDialog discards it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_READING_INFO = 3;

    /**
     * When set, this is shown in the status line in place of statusText; each tap on a track
     * clears it.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Set to true each time the info dialog is prepared and cleared by resetTrackInfo.
     */
    boolean showingTrackInfo;

    private String trackDisplay = "";
    private String statusText = "";
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Null until the cache service connects and again after it disconnects; every use checks for
     * null.
     */
    private CacheApi cacheApi;
    private TextView statusView;
    private RecyclerView.Adapter<TrackHolder> adapter;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to be a ServiceBinder whose service implements
            // CacheApi.
            cacheApi = (CacheApi) ((ServiceBinder<?>) service).getService();
            cacheApi.setActiveFile(CACHE_FILE);
            // Rows bound before the connection show an empty status, so all of them are redrawn
            // now.
            refreshTrackViews();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheApi = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            } else if ((PLAYLIST_BROADCAST + "PLAYLIST_LOADED").equals(action) || (PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
                // Both replies read the current playlist from the manager, not from the intent.
                showPlaylist(Audioplayer_1590156738_a3a5e66d78_PlaylistManager.getCurrentPlaylist());
            } else if ((PLAYLIST_BROADCAST + "ERROR").equals(action)) {
                // An error keeps the track list as it is and replaces only the status line.
                statusText = getString(R.string.status_playlist_error, intent.getStringExtra(PLAYLIST_EXTRA + "STATUS"));
                refreshTrackViews();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every cache broadcast redraws all rows; the intent's contents are not read.
            refreshTrackViews();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);

        statusView = findViewById(R.id.status);
        // This text shows until the playlist arrives or an error replaces it.
        statusText = getString(R.string.status_loading);
        // The adapter and statusView must exist before the first refreshTrackViews, which uses
        // both.
        adapter = new TrackAdapter();

        RecyclerView trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter playlistFilter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            playlistFilter.addAction(PLAYLIST_BROADCAST + broadcast);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receivers are registered before the playlist load starts, so its first reply already
        // has a receiver.
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);

        IntentFilter cacheFilter = new IntentFilter();
        for (String broadcast : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED", "ERROR"}) {
            cacheFilter.addAction(CACHE_BROADCAST + broadcast);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // A broadcast matches only if every category it carries is listed here, so
        // CATEGORY_DEFAULT admits senders that add it.
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(Audioplayer_1590156738_a3a5e66d78_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        refreshTrackViews();
    }

    @Override
    protected void onDestroy() {
        // CANCEL is sent only while a load is still in progress.
        if (Audioplayer_1590156738_a3a5e66d78_PlaylistManager.isLoading(this)) {
            startService(new Intent(PLAYLIST_ACTION + "CANCEL", null, this, Audioplayer_1590156738_a3a5e66d78_PlaylistManager.class));
        }
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No saved playlist: the base playlist from the resources is made current, then expanded with
     * the tracks the resources list and saved, so that the next start loads it.
     */
    private void expandPlaylist() {
        Audioplayer_1590156738_a3a5e66d78_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(getString(R.string.playlist_id), getString(R.string.playlist_title)).build());

        Intent intent = new Intent(PLAYLIST_ACTION + "EXPAND", null, this, Audioplayer_1590156738_a3a5e66d78_PlaylistManager.class);
        // The manager receives array resource ids, not the arrays, plus the file name to save the
        // expanded playlist to.
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // The list is replaced, not appended to, so repeated LOADED or EXPANDED replies do not
        // duplicate rows.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        statusText = getString(R.string.status_tracks, playlist.title, tracks.size());
        refreshTrackViews();
    }

    private void playTrack(AudioItem item) {
        // Each tap clears the previous download error, so the status line falls back to
        // statusText.
        errorMessage = null;
        if (cacheApi != null) {
            // Without a cache connection a tap only redraws. The listener sends a loaded track to
            // handleTrackData.
            new TrackLoader(this, cacheApi).load(item, new TrackDataListener(this, item));
        }
        refreshTrackViews();
    }

    /**
     * Listener that passes loaded track data for one item back to the activity.
     */
    static final class TrackDataListener implements TrackLoader.PlaylistListener {
        final AudioplayerActivity outer;
        final AudioItem item;

        TrackDataListener(AudioplayerActivity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onLoaded(TrackData trackData) {
            this.outer.handleTrackData(this.item, trackData);
        }

        @Override
        public final void onError(String message, int code) {
            // Only a download that did not start or failed records the message; all other codes
            // are ignored.
            if ((code == TrackLoader.ERROR_DOWNLOAD_NOT_STARTED) || (code == TrackLoader.ERROR_DOWNLOAD_FAILED)) {
                this.outer.errorMessage = message;
            }
        }
    }

    /**
     * Hands the loaded file's path and the item's title to AudioService, whose play releases any
     * track already playing.
     */
    void handleTrackData(AudioItem item, TrackData trackData) {
        Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        intent.putExtra(AudioService.EXTRA_PATH, trackData.path);
        intent.putExtra(AudioService.EXTRA_TITLE, item.title);
        startService(intent);
        statusText = getString(R.string.status_playing, item.title);
        refreshTrackViews();
    }

    private void showTrackMenu(final AudioItem item) {
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(new CharSequence[] {getString(R.string.track_info), getString(R.string.delete_download)}, (dialog, which) -> {
                    if (which == 0) {
                        showTrackInfo(item);
                    } else if (cacheApi != null) {
                        cacheApi.deleteCache(item.location);
                    }
                })
                .show();
    }

    /**
     * The reading dialog shows while the tags are read from the cached file on a worker thread; a
     * track that is not downloaded shows its title and location only.
     */
    private void showTrackInfo(AudioItem item) {
        showDialog(DIALOG_READING_INFO);
        // The reading dialog is already showing, so both branches must remove it.
        if (cacheApi == null || !cacheApi.isDownloaded(item.location)) {
            // On the main thread, runOnUiThread runs the Runnable at once.
            runOnUiThread(new UntaggedTrackInfo(this, item));
        } else {
            new TrackInfoTask(this, item).execute(cacheApi.getFilePath(item.location));
        }
    }

    /**
     * Reads artist, album and genre off the main thread, then hands the result back on it. A
     * failed read shows the error toast; otherwise the info callback opens the dialog.
     */
    private static final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final AudioplayerActivity activity;
        private final AudioItem item;
        /**
         * Set on the worker thread and read in onPostExecute. It separates a failed read from a
         * file with no tags, since both return null.
         */
        private boolean failed;

        TrackInfoTask(AudioplayerActivity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(paths[0]);
                int[] keys = {MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE};
                String[] tags = new String[keys.length];
                boolean tagged = false;
                for (int i = 0; i < keys.length; i++) {
                    tags[i] = retriever.extractMetadata(keys[i]);
                    // A file counts as tagged when any one tag is present. For example, artist
                    // alone gives TrackInfo(artist, "", ""), and no tags at all give null.
                    tagged |= (tags[i] != null);
                    tags[i] = (tags[i] != null) ? tags[i] : "";
                }
                return tagged ? new TrackInfo(tags[0], tags[1], tags[2]) : null;
            } catch (RuntimeException e) {
                failed = true;
                return null;
            } finally {
                try {
                    // A failure to release is only logged and does not change the result.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo trackInfo) {
            if (failed) {
                new TrackInfoError(activity).run();
            } else {
                new TrackInfoCallback(activity, item).onInfo(trackInfo);
            }
        }
    }

    /**
     * Fills the activity's track-info fields from the lookup result, then shows the track info
     * dialog.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final AudioplayerActivity outer;
        final AudioItem item;

        TrackInfoCallback(AudioplayerActivity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onInfo(TrackInfo trackInfo) {
            // The reading dialog is removed before the track info dialog is shown.
            outer.removeDialog(DIALOG_READING_INFO);
            // Resetting first also discards the previous info dialog, so the one shown below is
            // built from these fields.
            outer.resetTrackInfo();
            outer.infoTitle = item.title;
            // A null result still opens the dialog, with artist, album and genre blank.
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // The comment is always cleared, even when trackInfo is present.
            outer.infoComment = "";
            outer.infoLocation = item.location;
            // This must follow the field assignments, since it formats them into the text the
            // dialog shows.
            outer.prepareTrackDisplay();
            outer.showingTrackInfo = true;
            outer.refreshTrackViews();
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Opens the track info dialog with only title and location filled; every other info field is
     * blanked.
     */
    static final class UntaggedTrackInfo implements Runnable {
        final AudioplayerActivity outer;
        final AudioItem item;

        UntaggedTrackInfo(AudioplayerActivity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // The reading dialog is dismissed first, as in the other info handlers.
            outer.removeDialog(DIALOG_READING_INFO);
            // Resetting first discards any earlier info dialog, so the new one shows only the
            // title and location.
            outer.resetTrackInfo();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoLocation = item.location;
            outer.prepareTrackDisplay();
            outer.showingTrackInfo = true;
            outer.refreshTrackViews();
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the reading dialog and shows a toast instead of opening the track info dialog.
     */
    static final class TrackInfoError implements Runnable {
        final AudioplayerActivity outer;

        TrackInfoError(AudioplayerActivity activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // The reading dialog is removed on this path too, so a failure never leaves it on
            // screen.
            outer.removeDialog(DIALOG_READING_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears every info field and the formatted text, and marks that no info is showing.
     */
    void resetTrackInfo() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoComment = "";
        infoLocation = "";
        trackDisplay = "";
        showingTrackInfo = false;
        // The track info dialog is made anew from the fields the next time it shows.
        removeDialog(DIALOG_TRACK_INFO);
    }

    void prepareTrackDisplay() {
        // The string resource receives artist, album, genre, comment and location, in that order.
        trackDisplay = getString(R.string.track_info_text, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }

    /**
     * Called after every change to the list, the status or the cache connection. The status line
     * prefers errorMessage over statusText.
     */
    void refreshTrackViews() {
        // Rebinds every row, which also rereads each row's status from the cache.
        adapter.notifyDataSetChanged();
        statusView.setText((errorMessage != null) ? errorMessage : statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // This is built only when no dialog is cached for the id, which is why the info handlers
        // remove it before showing it.
        if (id == DIALOG_TRACK_INFO) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(trackDisplay)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == DIALOG_READING_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        /**
         * The three text views are looked up once per row view, so binding does not search the
         * layout again.
         */
        final TextView title;
        final TextView description;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            status = view.findViewById(R.id.track_status);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // Without a connection the status is blank; otherwise it is the name of the status the
            // cache reports for the item.
            holder.status.setText((cacheApi != null) ? cacheApi.getItem(item.location).status.name() : "");
            // The listeners are set on every bind, so a recycled row always acts on the item it
            // now shows.
            holder.itemView.setOnClickListener(view -> playTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackMenu(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
