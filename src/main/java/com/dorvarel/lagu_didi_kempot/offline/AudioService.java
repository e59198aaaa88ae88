/*
 * Plays one file at a time. PLAY releases any current player, prepares a new MediaPlayer on the
 * path and starts it, then puts the service in the foreground under a notification. The
 * notification title comes from the playlist last passed to onPlaylistLoaded or
 * onPlaylistExpanded, falling back to the app name. The service cannot be bound.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's playback service. PLAY plays a local file with MediaPlayer in the foreground, under a
 * notification that names the track and the playlist it comes from.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.dorvarel.lagu_didi_kempot.offline.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.dorvarel.lagu_didi_kempot.offline.AudioService.extra.PATH";
    static final String EXTRA_TITLE = "com.dorvarel.lagu_didi_kempot.offline.AudioService.extra.TITLE";

    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The playlist the playlist managers last handed over; only its title is used.
     */
    private static volatile Playlist sourcePlaylist;

    MediaPlayer player;
    String trackTitle;

    static void onPlaylistLoaded(Playlist playlist) {
        sourcePlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        sourcePlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action.
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_PATH), intent.getStringExtra(EXTRA_TITLE));
        }

        // After the process is killed, the system does not restart the service to replay the last
        // intent.
        return START_NOT_STICKY;
    }

    private void play(String path, String title) {
        // Releasing first keeps only one player and removes any earlier foreground notification.
        release();
        trackTitle = title;
        player = new MediaPlayer();

        try {
            player.setDataSource(path);
            // prepare is synchronous, so it runs on the thread that called onStartCommand.
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // A path that cannot be opened leaves no player and stops the service.
            release();
            stopSelf();
            return;
        }

        player.start();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating the same channel again leaves it as it is.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        // The field is read once into a local, since another thread may replace it between the
        // null check and its use.
        Playlist playlist = sourcePlaylist;
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle((playlist != null) ? playlist.title : getString(R.string.app_name))
                .setContentText(title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build());
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
            // The notification is removed only when a player was held.
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
