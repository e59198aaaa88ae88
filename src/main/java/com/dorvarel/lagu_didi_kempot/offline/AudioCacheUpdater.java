/*
 * Marks one key downloaded in the cache map of a given file and saves that file. The map is the
 * one registered with AudioCacheService if there is one. Otherwise it is read from the private
 * file, or started empty when the file is missing. On success the SAVED reply carries every extra
 * of the request; on failure the ERROR reply carries only the key.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download in a cache file other than the current one: marks the key downloaded in that
 * file's map, writes the file and broadcasts the result with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!"com.example.lagu_didi_kempot.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        final String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.KEY");
        final String path = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.PATH");

        final Intent reply = new Intent("com.example.lagu_didi_kempot.offline.AudioCacheUpdater.broadcast.SAVED");

        try {
            // The registered map is the one in use; otherwise the file is read, and a missing
            // file starts a new map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            // Only the last name of the path is kept, since the map joins it to its own cache
            // directory.
            map.setFilename(key, new File(path).getName());
            map.setDownloaded(key, true);
            // The status is set last, so a status listener already sees the file name and the
            // downloaded flag.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }

            // Extras are copied only after the write has succeeded. The ERROR reply changes the
            // action of this same intent.
            reply.putExtras(intent);
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            reply.setAction("com.example.lagu_didi_kempot.offline.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra("com.example.lagu_didi_kempot.offline.extra.KEY", key);
        }

        reply.addCategory(Intent.CATEGORY_DEFAULT);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
