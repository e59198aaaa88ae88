/*
 * Loads one cache file per request on the IntentService worker thread. The file named by the
 * FILENAME extra is parsed by AudioCacheMap.read and registered with AudioCacheService under that
 * name. Every request ends in one local broadcast, LOADED, FILE_NOT_FOUND or ERROR, carrying the
 * file name and the MERGE_AND_DELETE flag as received.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into an {@link AudioCacheMap}, registers the map
 * with {@link AudioCacheService} under the file's name and broadcasts the result.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME");
        // The flag defaults to false and is only echoed back in the reply; the loader does nothing
        // else with it.
        final boolean mergeAndDelete = intent.getBooleanExtra("com.example.lagu_didi_kempot.offline.extra.MERGE_AND_DELETE", false);

        String action;

        try (InputStream in = openFileInput(filename)) {
            // Registered before LOADED goes out, since the service takes the map from the
            // registry.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(in));
            action = "com.example.lagu_didi_kempot.offline.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.example.lagu_didi_kempot.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = "com.example.lagu_didi_kempot.offline.AudioCacheLoader.broadcast.ERROR";
        }

        final Intent reply = new Intent(action);

        // A broadcast matches a filter only if every category it carries is listed there, so
        // receivers must list CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.lagu_didi_kempot.offline.extra.FILENAME", filename);
        reply.putExtra("com.example.lagu_didi_kempot.offline.extra.MERGE_AND_DELETE", mergeAndDelete);

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
