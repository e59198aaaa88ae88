/*
 * Persists the map that AudioCacheService has registered for a file name, on the IntentService
 * worker thread, and enters the foreground on each start. The map is written with
 * AudioCacheMap.write into the app's private file of the same name. A SAVED or ERROR broadcast
 * carries that name back.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the registered {@link AudioCacheMap} of a cache file to the app's private files and
 * broadcasts the result.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService on Android O and later,
     * so every start calls startForeground. The channel is the one AudioCacheService creates.
     */
    static void startInForeground(Service service) {
        service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so the foreground call happens
        // at every start, not when the worker reaches the intent.
        startInForeground(this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);

        // The action starts as ERROR and changes only after a complete write, so an unregistered
        // name and a failed write both reply ERROR.
        String action = "com.example.lagu_didi_kempot.offline.AudioCacheSaver.broadcast.ERROR";

        if (map != null) {
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                action = "com.example.lagu_didi_kempot.offline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent reply = new Intent(action);

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
