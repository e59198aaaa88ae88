/*
 * Processes requests one at a time on the IntentService worker thread. Each download intent
 * reports DOWNLOADING, then either finds an existing file or fetches the URL into a temp file and
 * renames it into place, ending in DOWNLOADED, CANCELLED or ERROR. A CANCEL intent marks its URI
 * in a shared concurrent set from the main thread and unmarks it when its own turn comes; the
 * worker checks that set before and during the copy. All results go out as local broadcasts built
 * from the request's extras.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads one URL at a time into a temp file beside TO_PATH and renames it to
 * TO_PATH once complete. Every broadcast carries the extras of its request.
 */
public class FileDownloader extends IntentService {
    /**
     * CANCEL and FROM_URI are read by both onStartCommand and onHandleIntent; every other action
     * and extra name is written inline where used.
     */
    private static final String CANCEL = "com.example.lagu_didi_kempot.offline.FileDownloader.action.CANCEL";
    private static final String FROM_URI = "com.example.lagu_didi_kempot.offline.extra.FROM_URI";

    /**
     * URIs with a pending CANCEL. It is added on the main thread and removed when the CANCEL's own
     * queued intent is handled, so it reaches the running download of the URI and every one
     * queued before the CANCEL, but none queued after it.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once in onCreate, before any intent is handled, and used for every reply.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because queued intents run only after the
        // current download finishes.
        if ((intent != null) && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(FROM_URI));
        }

        // CANCEL is still queued, so its own onHandleIntent later removes the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String uri = intent.getStringExtra(FROM_URI);

        if (CANCEL.equals(intent.getAction())) {
            // Every download queued before this CANCEL has been handled by now.
            cancelled.remove(uri);
            return;
        }

        // A URI cancelled before its turn is reported CANCELLED with no network access.
        if (cancelled.contains(uri)) {
            broadcast("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }

        // Sent before the existence check, so a file already present gets DOWNLOADING and then
        // DOWNLOADED.
        broadcast("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.DOWNLOADING", intent);

        final File file = new File(intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.TO_PATH"));

        // Without OVERWRITE, a file already at TO_PATH counts as downloaded.
        if (!intent.getBooleanExtra("com.example.lagu_didi_kempot.offline.extra.OVERWRITE", false) && file.exists()) {
            broadcast("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }

        // Data goes to the temp file first, so an interrupted copy never leaves a partial file at
        // TO_PATH.
        final File temp = new File(file.getPath() + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();

            final String accept = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            final int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 206 give 2 and continue, while
            // 304 gives 3 and 404 gives 4, and both are sent as errors.
            if ((code / 100) != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            final String contentType = connection.getContentType();
            final String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.example.lagu_didi_kempot.offline.extra.UNACCEPTABLE_MIME_TYPES");
            // Without an UNACCEPTABLE_MIME_TYPES list every type passes; a missing content type is
            // compared as the empty string.
            if ((unacceptableTypes != null) && unacceptableTypes.contains(mimeType)) {
                broadcastError(intent, "Unacceptable MIME type " + mimeType);
                return;
            }

            // getContentLengthLong gives -1 when the length is unknown, so TOTAL_BYTES can be -1.
            final long total = connection.getContentLengthLong();
            long progress = 0;
            // Starting at 0 means the first chunk always sends a progress broadcast.
            long lastProgressTime = 0;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                int count;

                // The set is checked after each read, so a cancel stops the copy within one buffer
                // of at most 8192 bytes.
                while (((count = in.read(buffer)) >= 0) && !cancelled.contains(uri)) {
                    out.write(buffer, 0, count);
                    progress += count;

                    // At most two progress broadcasts a second.
                    final long now = System.currentTimeMillis();
                    if ((now - lastProgressTime) >= 500) {
                        lastProgressTime = now;

                        final Intent reply = reply("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.PROGRESS", intent);
                        reply.putExtra("com.example.lagu_didi_kempot.offline.extra.PROGRESS_BYTES", progress);
                        reply.putExtra("com.example.lagu_didi_kempot.offline.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(reply);
                    }
                }
            }

            // Checked again after the streams close, so a cancel arriving after the last read
            // still discards the temp file.
            if (cancelled.contains(uri)) {
                temp.delete();
                broadcast("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.CANCELLED", intent);
            } else if (temp.renameTo(file)) {
                broadcast("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.DOWNLOADED", intent);
            } else {
                temp.delete();
                broadcastError(intent, "Unable to rename " + temp.getPath());
            }
        } catch (IOException e) {
            // Covers connect, response, read and write failures, including a MalformedURLException
            // from new URL; delete just returns false if the temp file was never created.
            temp.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for HTTP and MIME errors.
                connection.disconnect();
            }
        }
    }

    /**
     * Each reply carries the given action, CATEGORY_DEFAULT and a copy of all request extras, so
     * receivers can tell which request it answers.
     */
    private Intent reply(String action, Intent request) {
        final Intent reply = new Intent(action);

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);

        return reply;
    }

    private void broadcast(String action, Intent request) {
        broadcastManager.sendBroadcast(reply(action, request));
    }

    /**
     * The message is an HTTP status line, the rejected MIME type, a rename failure or the
     * exception's text.
     */
    private void broadcastError(Intent request, String message) {
        final Intent reply = reply("com.example.lagu_didi_kempot.offline.FileDownloader.broadcast.ERROR", request);

        reply.putExtra("com.example.lagu_didi_kempot.offline.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(reply);
    }
}
