/*
 * Drives the playlist manager services through ServiceHost in the way a host runs started
 * services, logs every local broadcast they send as "ACTION" or "ACTION/STATUS", and checks those
 * logs along with the static current playlist and the persisted status. Each test passes one or
 * more intents to run, which clears the log, starts the intents in order and then waits until all
 * queued work and any services it started have finished. The current playlist is static and shared
 * between tests, so setUp resets it before each test. roundTrip runs the same expand, save and
 * load cycle for the other manager classes, each under its own action and extra prefixes.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the playlist managers as the host runs a started IntentService, and reads what they
 * broadcast as "BROADCAST" or "BROADCAST/STATUS".
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action prefix for Audioplayer_1590156738_a3a5e66d78_PlaylistManager: requests are A3 +
     * "action." + name and broadcasts are A3 + "broadcast." + name, and A3 without its trailing
     * dot is the name of the shared preferences file that holds the status.
     */
    private static final String A3 = "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156738_a3a5e66d78.PlaylistManager.";
    /**
     * Extra-key prefix used with A3 and with AudioplayerPlaylistManager, while EXAMPLE_EXTRA goes
     * with the two managers under the com.example action prefix.
     */
    private static final String EXTRA = "com.dorvarel.lagu_didi_kempot.offline.PlaylistManager.extra.";
    private static final String EXAMPLE_EXTRA = "com.example.lagu_didi_kempot.offline.PlaylistManager.extra.";
    private static final String NAME = "playlist.json";

    private final ServiceHost host = new ServiceHost();
    /**
     * Written by the receivers as broadcasts arrive on the main looper, and copied by run so a
     * later run cannot change a result a test already holds.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        // The static playlist would otherwise carry over from the previous test into save, expand
        // and the error checks.
        Audioplayer_1590156738_a3a5e66d78_PlaylistManager.setCurrentPlaylist(null);
        listen(A3);
    }

    /**
     * Registers one receiver per prefix; roundTrip adds one for each manager, and every receiver
     * appends to the same received list.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Adding CATEGORY_DEFAULT lets broadcasts that carry this category still match, because
        // IntentFilter requires each category of the intent to be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Looks for any extra key ending in ".STATUS", so one receiver reads the status
                // whatever extra prefix the manager uses.
                String status = intent.getStringExtra(intent.getExtras().keySet().stream()
                        .filter(key -> key.endsWith(".STATUS")).findFirst().orElse(""));
                // Keeps only the text after the last dot, so "...broadcast.ERROR" with status
                // ERROR_LOADING is logged as "ERROR/ERROR_LOADING", and a broadcast with no status
                // is logged as just "PLAYLIST_LOADED".
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : "/" + status));
            }
        }, filter);
    }

    /** Starts the intents one after another, then runs everything they started. */
    private List<String> run(Intent... intents) {
        received.clear();
        for (Intent intent : intents) {
            // Every intent is started before anything is idled, so a CANCEL reaches the service
            // while the earlier request is still waiting on the worker looper.
            host.start(intent);
        }
        host.run();
        return new ArrayList<>(received);
    }

    private Intent a3(String action) {
        // The explicit component lets ServiceHost.start find the class by name, and the shared
        // FILENAME means SAVE and LOAD use the same file.
        return new Intent(A3 + "action." + action, null, host.app, Audioplayer_1590156738_a3a5e66d78_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", NAME);
    }

    private Intent expand(Class<?> manager, String prefix, String extra, int titlesResId) {
        // The four arrays supply one value per track, and only the titles array changes, so a test
        // can make the lengths differ; the per-class FILENAME stops managers from sharing a file,
        // and SAVE_AFTER_EXPANDING makes a successful expand also send PLAYLIST_SAVED.
        return new Intent(prefix + "action.EXPAND", null, host.app, manager)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", titlesResId)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", manager.getSimpleName() + ".json")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent a3Expand(int titlesResId) {
        return expand(Audioplayer_1590156738_a3a5e66d78_PlaylistManager.class, A3, EXTRA, titlesResId);
    }

    @Test
    public void saveThenLoadMakesTheSavedPlaylistCurrent() {
        Playlist playlist = new Playlist("offline_playlist", "Offline playlist");
        playlist.author = "Author";
        Audioplayer_1590156738_a3a5e66d78_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(List.of("PLAYLIST_SAVED"), run(a3("SAVE")));

        Audioplayer_1590156738_a3a5e66d78_PlaylistManager.setCurrentPlaylist(null);
        // Without a max age the load takes the file as fresh for one day.
        assertEquals(List.of("PLAYLIST_LOADED"), run(a3("LOAD")));
        Playlist loaded = Audioplayer_1590156738_a3a5e66d78_PlaylistManager.getCurrentPlaylist();
        assertEquals("Offline playlist", loaded.title);
        assertEquals("Author", loaded.author);
        // A successful load stores FRESH as the persisted status.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1590156738_a3a5e66d78_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadReportsAMissingFileAStaleFileAndAnEmptyName() throws InterruptedException {
        // Nothing has been saved yet in this test, so the file is missing.
        assertEquals(List.of("PLAYLIST_NOT_LOADED/NOT_FOUND"), run(a3("LOAD")));

        Audioplayer_1590156738_a3a5e66d78_PlaylistManager.setCurrentPlaylist(new Playlist("id", "title"));
        run(a3("SAVE"));
        // After the sleep the file is at least 20 ms old, far beyond the 1 ms max age, so the load
        // reports it as stale.
        Thread.sleep(20);
        assertEquals(List.of("PLAYLIST_NOT_LOADED/STALE"), run(a3("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));

        // This empty FILENAME replaces the one set by a3 and yields ERROR_LOADING, not NOT_FOUND.
        assertEquals(List.of("ERROR/ERROR_LOADING"), run(a3("LOAD").putExtra(EXTRA + "FILENAME", "")));
    }

    @Test
    public void expandMakesTheExpandedPlaylistCurrentAndSavesIt() {
        Audioplayer_1590156738_a3a5e66d78_PlaylistManager.setCurrentPlaylist(new Playlist("offline_playlist", "Offline playlist"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(a3Expand(R.array.playlist_titles)));

        Playlist expanded = Audioplayer_1590156738_a3a5e66d78_PlaylistManager.getCurrentPlaylist();
        // Three tracks, one for each entry in the arrays; index 1 is the second entry of each
        // array.
        assertEquals(3, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("http://localhost:8000/track2.wav", expanded.tracks.get(1).location);
        // The expand also stores this same Playlist object in AudioService's static
        // sourcePlaylist, which is checked here by identity.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "sourcePlaylist"));
    }

    @Test
    public void expandAndSaveFailWithoutAPlaylistAndExpandWithArraysOfUnequalLength() {
        // setUp left the current playlist null, so neither expand nor save has anything to work
        // on.
        assertEquals(List.of("ERROR/ERROR_EXPANDING"), run(a3Expand(R.array.playlist_titles)));
        assertEquals(List.of("ERROR/ERROR_SAVING"), run(a3("SAVE")));

        // The framework's four e-mail address types stand against three files.
        Playlist playlist = new Playlist("offline_playlist", "Offline playlist");
        Audioplayer_1590156738_a3a5e66d78_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals(List.of("ERROR/ERROR_EXPANDING"), run(a3Expand(android.R.array.emailAddressTypes)));
        // The failed expand leaves the current playlist as the same object.
        assertSame(playlist, Audioplayer_1590156738_a3a5e66d78_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelTurnsTheQueuedLoadIntoCancelledLoading() {
        // The load and the cancel are both queued before any idling, so only the cancellation is
        // broadcast and no load result is sent.
        assertEquals(List.of("ERROR/CANCELLED_LOADING"), run(a3("LOAD"), a3("CANCEL")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1590156738_a3a5e66d78_PlaylistManager.readStatus(host.app));

        // A queued expand is reported cancelled once, and stays so.
        Audioplayer_1590156738_a3a5e66d78_PlaylistManager.setCurrentPlaylist(new Playlist("offline_playlist", "Offline playlist"));
        assertEquals(List.of("ERROR/CANCELLED_EXPANDING"), run(a3Expand(R.array.playlist_titles), a3("CANCEL")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1590156738_a3a5e66d78_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1590156738_a3a5e66d78_PlaylistManager.readStatus(host.app));
        run(a3("LOAD"));
        // A load that found no file stores NOT_FOUND, which isLoading does not count as loading.
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1590156738_a3a5e66d78_PlaylistManager.readStatus(host.app));
        assertFalse(Audioplayer_1590156738_a3a5e66d78_PlaylistManager.isLoading(host.app));

        // What an expand cut off midway leaves behind counts as loading, expanding and saving.
        host.app.getSharedPreferences(A3.substring(0, A3.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", "EXPANDING").commit();
        // Writes "EXPANDING" straight under the "STATUS" key in the manager's preferences, without
        // running any service.
        assertTrue(Audioplayer_1590156738_a3a5e66d78_PlaylistManager.isLoading(host.app));
        assertTrue(Audioplayer_1590156738_a3a5e66d78_PlaylistManager.isExpanding(host.app));
        assertTrue(Audioplayer_1590156738_a3a5e66d78_PlaylistManager.isSaving(host.app));
    }

    @Test
    public void theOtherManagersSaveAnExpandedPlaylistAndLoadItBack() {
        // Each manager uses its own action prefix, and AudioplayerPlaylistManager shares EXTRA
        // with A3.
        roundTrip(AudioplayerPlaylistManager.class, "com.dorvarel.lagu_didi_kempot.offline.Audioplayer_1590156742_3862b33814.PlaylistManager.", EXTRA);
        roundTrip(Audioplayer_1590156740_5911517cc3_PlaylistManager.class, "com.example.lagu_didi_kempot.offline.Audioplayer_1590156740_5911517cc3.PlaylistManager.", EXAMPLE_EXTRA);
        roundTrip(Audioplayer_1590156743_532feb5de6_PlaylistManager.class, "com.example.lagu_didi_kempot.offline.Audioplayer_1590156743_532feb5de6.PlaylistManager.", EXAMPLE_EXTRA);
    }

    private void roundTrip(Class<?> manager, String prefix, String extra) {
        // The receiver has to be registered before the run, or this manager's broadcasts would not
        // be logged.
        listen(prefix);
        // The static field is set by reflection, keeping the same state that expand reads.
        ReflectionHelpers.setStaticField(manager, "currentPlaylist", new Playlist("offline_playlist", "Offline playlist"));
        assertEquals(manager.getSimpleName(), List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                run(expand(manager, prefix, extra, R.array.playlist_titles)));
        // The same identity check as for A3: the manager's current playlist is the object
        // AudioService holds.
        assertSame(manager.getSimpleName(), ReflectionHelpers.getStaticField(manager, "currentPlaylist"),
                ReflectionHelpers.getStaticField(AudioService.class, "sourcePlaylist"));

        ReflectionHelpers.setStaticField(manager, "currentPlaylist", null);
        // Uses the manager's own createLoadIntent, so the test checks the prefix and extras it
        // builds, and the filename matches the one expand saved.
        Intent load = ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
                ReflectionHelpers.ClassParameter.from(Context.class, host.app),
                ReflectionHelpers.ClassParameter.from(String.class, manager.getSimpleName() + ".json"));
        assertEquals(manager.getSimpleName(), List.of("PLAYLIST_LOADED"), run(load));
        Playlist loaded = ReflectionHelpers.getStaticField(manager, "currentPlaylist");
        // Finding "Track 3" at index 2 shows the whole expanded list came back through save and
        // load.
        assertEquals(manager.getSimpleName(), "Track 3", loaded.tracks.get(2).title);
    }
}
