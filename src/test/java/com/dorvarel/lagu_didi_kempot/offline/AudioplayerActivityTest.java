/*
 * Runs the player screen against the cache service and a local HTTP server that serves one short
 * track and answers 404 for everything else. Helpers save a two-track playlist so the screen loads
 * it, lay out the track list so its rows exist, and tap or long-press rows, running the host after
 * each action. The tests then check the status line, the row texts, the dialogs and toasts, the
 * cached file, and the player's state in AudioService.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    private String trackUrl;
    private String missingUrl;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path: only /track.wav gets 200 with an eight-byte body; any other
        // path gets 404, where -1 means no body is sent.
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/track.wav");
            byte[] body = found ? new byte[] {'R', 'I', 'F', 'F', 0, 0, 0, 0} : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        trackUrl = base + "/track.wav";
        missingUrl = base + "/missing.wav";
        // Every data source reports a 1000 ms duration with no preparation delay, so playback can
        // start right after the download.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The cache service is bound before any activity starts.
        host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioplayerActivity start() {
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.run();
        return activity;
    }

    /** A saved playlist of two tracks on the test's server, so that the app loads it. */
    private AudioplayerActivity startWithServerPlaylist() throws IOException {
        // Parallel arrays per track, in order: URL, title, description, MIME type; the second URL
        // is the one that returns 404.
        Playlist playlist = new Playlist.PlaylistBuilder("test", "Test list")
                .addTracks(new String[] {trackUrl, missingUrl}, new String[] {"Tone", "Gone"},
                        new String[] {"A tone", "Not there"}, new String[] {"audio/wav", "audio/wav"})
                .build();
        // With this file present, start() loads it instead of the playlist from resources.
        new Playlist.PlaylistFile(playlist).write(host.app, AudioplayerActivity.PLAYLIST_FILE);
        return start();
    }

    private static RecyclerView tracks(AudioplayerActivity activity) {
        RecyclerView view = activity.findViewById(R.id.tracks);
        // Laid out at a fixed 1080×1920 so the rows are bound; without a layout,
        // findViewHolderForAdapterPosition returns null.
        view.measure(0, 0);
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static String row(AudioplayerActivity activity, int position, int viewId) {
        return ((TextView) tracks(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    private static String status(AudioplayerActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    private void tap(AudioplayerActivity activity, int position) {
        tracks(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.run();
    }

    private void longPress(AudioplayerActivity activity, int position, int menuItem) {
        tracks(activity).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // Menu item 0 opens the track info and item 1 deletes the download, as the tests use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
        host.run();
    }

    private String cachedPath() {
        // Asks the cache for the path even before a download, so it can name a file that does not
        // exist yet.
        return host.get(AudioCacheService.class).getFilePath(trackUrl);
    }

    @Test
    public void firstStartExpandsTheResourcePlaylistAndSavesItSecondStartLoadsIt() {
        ActivityController<AudioplayerActivity> first = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.run();
        AudioplayerActivity activity = first.get();
        assertEquals("Offline playlist: 3 tracks", status(activity));
        assertEquals("Track 1", row(activity, 0, R.id.track_title));
        assertEquals("Third track", row(activity, 2, R.id.track_description));
        assertEquals("READY", row(activity, 0, R.id.track_status));
        assertTrue(host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
        first.pause().stop().destroy();

        AudioplayerActivity second = start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1590156738_a3a5e66d78_PlaylistManager.readStatus(second));
        assertEquals("Offline playlist: 3 tracks", status(second));
        assertEquals("Track 3", row(second, 2, R.id.track_title));
    }

    @Test
    public void tapDownloadsTheTrackAndPlaysTheCachedFile() throws IOException {
        AudioplayerActivity activity = startWithServerPlaylist();
        tap(activity, 0);

        assertTrue(new File(cachedPath()).exists());
        AudioService service = host.get(AudioService.class);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        // The player is fed the cached file's path, not the track's URL.
        assertEquals(DataSource.toDataSource(cachedPath()), shadowOf(service.player).getDataSource());
        assertEquals("Playing Tone", status(activity));
        assertEquals("DOWNLOADED", row(activity, 0, R.id.track_status));
    }

    @Test
    public void failedDownloadShowsItsMessageCancelledOneRecordsNothing() throws IOException {
        AudioplayerActivity activity = startWithServerPlaylist();
        tap(activity, 1);
        // The 404 ends in the loader's not-started or failed message, and no AudioService is
        // started.
        assertEquals("Unable to download Gone", status(activity));
        assertNull(host.get(AudioService.class));


        // A cancel reaches the loader as the cache's status change; it ends the load unrecorded.
        tracks(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.get(AudioCacheService.class).updateStatus(trackUrl, CacheItem.Status.CANCELLED);
        host.run();
        assertNull(activity.errorMessage);
        assertNull(host.get(AudioService.class));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheDownloadedFileOrTitleAndLocationOnly() throws IOException {
        AudioplayerActivity activity = startWithServerPlaylist();
        longPress(activity, 0, 0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tone", shadowOf(info).getTitle().toString());
        // Before a download, every tag is empty and only the location is filled.
        assertEquals("Artist: \nAlbum: \nGenre: \nComment: \nLocation: " + trackUrl, shadowOf(info).getMessage().toString());

        tap(activity, 0);
        // Tags are attached to the cached path only after the tap has downloaded it.
        ShadowMediaMetadataRetriever.addMetadata(cachedPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");
        ShadowMediaMetadataRetriever.addMetadata(cachedPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Tones");
        longPress(activity, 0, 0);
        info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(info.isShowing());
        assertEquals("Artist: Someone\nAlbum: \nGenre: Tones\nComment: \nLocation: " + trackUrl, shadowOf(info).getMessage().toString());
    }

    @Test
    public void unreadableFileShowsTheToast() throws IOException {
        AudioplayerActivity activity = startWithServerPlaylist();
        tap(activity, 0);
        // Reading tags from the cached file now throws, which the info action shows as a toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cachedPath()), new IllegalArgumentException());
        longPress(activity, 0, 0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteDownloadRemovesTheFileAndTheRowFollows() throws IOException {
        AudioplayerActivity activity = startWithServerPlaylist();
        tap(activity, 0);
        String path = cachedPath();
        longPress(activity, 0, 1);
        assertFalse(new File(path).exists());
        // After the file is deleted, the row's status goes back from DOWNLOADED to READY.
        assertEquals("READY", row(activity, 0, R.id.track_status));
    }
}
