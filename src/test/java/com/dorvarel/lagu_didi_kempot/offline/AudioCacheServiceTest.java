/*
 * Drives the audio cache through its service as the app does, with real bindings and local
 * broadcasts, and with audio served from a local HTTP server on a free port. Each test starts
 * requests through CacheApi or explicit intents, lets the host run the started work, and then
 * checks the broadcasts, files and item states. All AudioCache broadcasts are collected in arrival
 * order and read back by action and extra through got(). The static cacheMaps is cleared before
 * and after each test, and newRun destroys and rebinds the service to imitate a fresh process.
 * Cache files written and read directly through AudioCacheMap let the tests set up or inspect
 * saved state without the service.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache at work, run through AudioCacheService as the app runs it: the services it starts
 * are real instances of the helpers, and the audio comes from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's action and extra names; action() and got() append the short names
     * to them.
     */
    private static final String ACTION = "com.example.lagu_didi_kempot.offline.AudioCache.action.";
    private static final String EXTRA = "com.example.lagu_didi_kempot.offline.extra.";
    /**
     * 20000 zero bytes, more than two CHUNKs, so one download takes several reads.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * The slow track is served as two halves of this size, so the progress maximum it declares is
     * 16384.
     */
    private static final int CHUNK = 8192;

    private final ServiceHost host = new ServiceHost();
    /**
     * Every collected AudioCache broadcast, in the order received, across all runs of one test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counts hits on /track.wav only; going from 1 to 2 tells a reused cache entry apart from a
     * new fetch.
     */
    private final AtomicInteger audioRequests = new AtomicInteger();
    /**
     * Opened once the slow track's first half has been flushed, which proves the download is in
     * progress.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds back the slow track's second half for up to 10 s; tearDown opens it so no server
     * thread is left waiting.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    private CacheApi api;
    private String track;

    @Before
    public void setUp() throws Exception {
        // cacheMaps is static and outlives each test instance, so it is cleared before the first
        // bind.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Port 0 takes any free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.wav", exchange -> {
            audioRequests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        // An mp3 name with an HTML type, so the refusal can only come from the MIME type; a length
        // of 0 sends a chunked, empty body.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length of 2 * CHUNK is what the notification's progress maximum is
            // checked against.
            exchange.sendResponseHeaders(200, 2 * CHUNK);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[CHUNK]);
                out.flush();
                slowStarted.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[CHUNK]);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        server.start();
        track = url("/track.wav");

        IntentFilter filter = new IntentFilter();
        // STATUS_CHANGE is not collected; got() only sees these six.
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction("com.example.lagu_didi_kempot.offline.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        newRun();
    }

    @After
    public void tearDown() {
        // Opened before the server stops, so the slow handler is not blocked on the latch.
        slowRelease.countDown();
        server.stop(0);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    @Test
    public void downloadStoresTheTrackAndReusesIt() throws Exception {
        // Broadcast with action "autoplay"; autoplays() counts how many times the service fired
        // it.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);

        assertTrue(api.download(track, false, true, autoplay));
        // Checked before host.run, so the foreground notification is already up when the request
        // is made.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        host.run();

        String path = api.getFilePath(track);
        assertEquals(List.of(track), got("DOWNLOADED", "FROM_URI"));
        assertEquals(List.of(path), got("DOWNLOADED", "TO_PATH"));
        // The stored file sits directly in the cache directory and keeps the URL's .wav extension.
        assertTrue(path.startsWith(api.getCacheDirectory() + "/") && path.endsWith(".wav"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The temporary download file is gone once the download is done.
        assertFalse(new File(api.getTempPath(track)).exists());
        assertTrue(api.isDownloaded(track));
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(track).status);
        assertEquals(1, autoplays());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Already there: nothing is fetched; with overwrite it is fetched again.
        assertTrue(api.downloadFile(track));
        host.run();
        assertEquals(List.of(track), got("ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals(1, audioRequests.get());
        api.download(track, true, false, null);
        host.run();
        assertEquals(2, audioRequests.get());
        assertEquals(2, got("DOWNLOADED", "FROM_URI").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeEndsInErrorWithMessage() {
        String page = url("/page.mp3");

        // An explicit DOWNLOAD intent with only FROM_URI, bypassing CacheApi.
        host.app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", page));
        host.run();

        // The error text travels in the FILE extra of the ERROR broadcast.
        assertEquals(List.of("Unacceptable MIME type text/html"), got("ERROR", "FILE"));
        assertEquals(CacheItem.Status.ERROR, api.getItem(page).status);
        assertFalse(api.isDownloaded(page));
        // getFilePath still names a path for the failed item, but no file was written there.
        assertFalse(new File(api.getFilePath(page)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        String slow = url("/slow.wav");
        api.downloadFile(slow);
        // The queued download request is handed to the host to start, then the test waits for the
        // server to send the first half.
        host.start(shadowOf(host.app).getNextStartedService());
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        // The foreground notification shows the progress of the running download.
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;
        // Polls for at most 500 × 10 ms, about 5 s, idling the main looper so posted notification
        // updates land, until the progress is above zero.
        for (int i = 0; i < 500 && (notification == null || notification.extras.getInt(Notification.EXTRA_PROGRESS) == 0); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        }
        assertEquals(2 * CHUNK, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        // The cancel is a second started request; it is delivered before the server is let go, so
        // it arrives while the download still waits for the second half.
        api.cancelDownload(slow);
        host.start(shadowOf(host.app).getNextStartedService());
        slowRelease.countDown();
        host.run();

        // A cancelled download leaves no final file and no temporary file behind.
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(slow).status);
        assertFalse(api.isDownloaded(slow));
        assertFalse(new File(api.getFilePath(slow)).exists());
        assertFalse(new File(api.getTempPath(slow)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        api.downloadFile(track);
        host.run();
        String path = api.getFilePath(track);

        host.app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", track));
        host.run();

        // DELETED reports the removed file in TO_PATH; the entry itself stays, back in READY.
        assertEquals(List.of(path), got("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isDownloaded(track));
        assertEquals(CacheItem.Status.READY, api.getItem(track).status);
    }

    @Test
    public void saveCacheAndLoadCacheKeepItemsAcrossRuns() throws Exception {
        // Makes "a" the active cache file; the later SAVE_CACHE writes to it.
        api.setActiveFile("a");
        host.run();
        api.setItemValueWithStatus("k", 7, CacheItem.Status.DOWNLOADED);
        api.setItemFlag("k", true);
        host.app.startService(action("SAVE_CACHE"));
        host.run();
        assertEquals(List.of("a"), got("SAVED", "FILENAME"));

        // After the restart, activating "a" again loads what was saved, including the DOWNLOADED
        // status.
        newRun();
        api.setActiveFile("a");
        host.run();
        assertEquals(List.of("a"), got("LOADED", "FILENAME"));
        assertEquals(7, api.getItem("k").extra);
        assertEquals(CacheItem.Status.DOWNLOADED, api.getItem("k").status);
        assertTrue(api.isDownloaded("k"));

        // Reloading the file keeps the edits made in memory since the save.
        api.setItemValue("k", 8);
        // The reload merges the file into memory with in-memory values winning, so k goes from 8
        // to 8, not back to the saved 7.
        host.app.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "a"));
        host.run();
        assertEquals(List.of("a", "a"), got("LOADED", "FILENAME"));
        assertEquals(8, api.getItem("k").extra);
    }

    @Test
    public void setActiveFileSavesTheOldFileAndKeepsEditsMadeWhileLoading() throws Exception {
        // File b holds k1 = 1 and k2 = 2.
        writeCacheFile("b", "k1", "k2");
        api.setItemValue("k9", 9);
        api.setActiveFile("a");
        host.run();
        api.setItemValue("k0", 3);

        // Switching saves "a" first; k2 = 5 is set before host.run, while b is still loading, and
        // it beats the 2 in the file.
        api.setActiveFile("b");
        api.setItemValue("k2", 5);
        host.run();

        assertEquals(List.of("a"), got("SAVED", "FILENAME"));
        assertEquals(3, readCacheFile("a").getItem("k0").extra);
        assertEquals(9, readCacheFile("a").getItem("k9").extra);
        assertEquals(1, api.getItem("k1").extra);
        assertEquals(5, api.getItem("k2").extra);
        // k0 belonged to "a" only, so it is not carried into b's map.
        assertFalse(api.hasItem("k0"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentOne() throws Exception {
        // c holds k1 = 1 and k2 = 2; the in-memory k2 = 5 must survive the merge.
        writeCacheFile("c", "k1", "k2");
        api.setActiveFile("a");
        host.run();
        api.setItemValue("k2", 5);

        api.mergeAndDelete("c");
        host.run();

        assertEquals(List.of("c"), got("LOADED", "FILENAME"));
        assertEquals(1, api.getItem("k1").extra);
        assertEquals(5, api.getItem("k2").extra);
        assertFalse(host.app.getFileStreamPath("c").exists());
    }

    @Test
    public void filesNotFoundAreNeverMergedAgain() throws Exception {
        // Merging a file that does not exist yet; this name is never tried again.
        api.mergeAndDelete("missing");
        host.run();
        writeCacheFile("missing", "k1");
        writeCacheFile("c", "k2");
        api.mergeAndDelete("c");
        host.run();
        // Both names have now been handled once: "missing" was absent, and c was merged and
        // deleted. So neither call below starts the service, even though both files now exist.
        writeCacheFile("c", "k3");

        api.mergeAndDelete("missing");
        api.mergeAndDelete("c");

        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(api.hasItem("k1"));
        assertTrue(api.hasItem("k2"));
    }

    @Test
    public void downloadUnderAnotherFileIsRecordedThroughTheUpdater() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        api.setActiveFile("a");
        host.run();

        api.download(track, false, true, autoplay);
        // The active file changes before the download runs, so the result is recorded in "a"
        // through its saved file and not in b's map.
        api.setActiveFile("b");
        host.run();

        assertEquals(List.of(track), got("DOWNLOADED", "FROM_URI"));
        assertFalse(api.hasItem(track));
        assertTrue(readCacheFile("a").isDownloaded(track));
        assertTrue(new File(readCacheFile("a").getFilePath(track)).exists());
        assertEquals(1, autoplays());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void leastRecentlyUsedItemIsDroppedWithItsFile() {
        // Worked case with a capacity of 3. After the download and x0, getItem moves the track
        // ahead of x0. Adding x1 and x2 makes 4 entries, so x0, the least recently used, is
        // dropped. Adding x3 then drops the track.
        int capacity = AudioCacheService.getDefaultCacheSize();
        api.downloadFile(track);
        host.run();
        String path = api.getFilePath(track);

        api.updateStatus("x0", CacheItem.Status.READY);
        // Touching the track makes it more recent than x0.
        api.getItem(track);
        for (int i = 1; i < capacity; i++) {
            api.updateStatus("x" + i, CacheItem.Status.READY);
        }
        assertFalse(api.hasItem("x0"));
        assertTrue(api.hasItem(track) && new File(path).exists());

        api.updateStatus("x" + capacity, CacheItem.Status.READY);
        // Dropping a downloaded item also deletes its file and sends DELETED.
        host.run();

        assertFalse(api.hasItem(track));
        assertFalse(new File(path).exists());
        assertEquals(List.of(path), got("DELETED", "TO_PATH"));
    }

    /** A new run of the app: the service is destroyed, the statics are gone, a new one is bound. */
    private void newRun() {
        // Stands in for a process restart: the service is destroyed, its pending work runs, and
        // the static state is cleared before a new bind.
        if (service != null) {
            service.onDestroy();
            host.run();
            ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        }
        service = host.bind(AudioCacheService.class);
        // The binder returned by onBind is cast to ServiceBinder to reach the CacheApi behind it.
        api = (CacheApi) ((ServiceBinder<?>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    private long autoplays() {
        // Counts every "autoplay" broadcast sent in the app, across the whole test.
        return shadowOf(host.app).getBroadcastIntents().stream().filter(intent -> "autoplay".equals(intent.getAction())).count();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String name) {
        // An explicit intent addressed to AudioCacheService with the full action name.
        return new Intent(ACTION + name, null, host.app, AudioCacheService.class);
    }

    /** The given extra of each AudioCache broadcast with the given name, in order. */
    private List<String> got(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches on the suffix, so any action prefix counts; a missing extra adds null.
            if (intent.getAction().endsWith(".broadcast." + name)) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    /** A cache file with the given keys, whose extras are 1, 2, ... */
    private void writeCacheFile(String filename, String... keys) throws Exception {
        // The map is written through its own write method, in app-private storage under the given
        // name, where setActiveFile and mergeAndDelete find it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < keys.length; i++) {
            map.setExtra(keys[i], i + 1);
        }
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws Exception {
        try (FileInputStream in = host.app.openFileInput(filename)) {
            // Reads a file back in the same format the service saves, so saved state can be
            // checked without the service.
            return AudioCacheMap.read(in);
        }
    }
}
