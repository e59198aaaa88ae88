/*
 * Drives the player screen through one session: a first start, a tap on the first track, its info,
 * deleting its download, and a second start. It prints the status line and every row after each
 * step. AudioService is read back after the tap, and what it is playing is printed from its
 * foreground notification. Nothing is asserted here; the output is the result.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start harness, run by ./start (not by the default test run): launches the player screen
 * as its users do, with ServiceHost doing the host's part, and prints what the screen shows.
 * The stub audio server (stubs/) must be serving on localhost:8000.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {
    private final ServiceHost host = new ServiceHost();

    @Test
    public void start() {
        // The host's player: every file plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Bound before the activity, so the screen finds the cache service when it starts.
        host.bind(AudioCacheService.class);

        ActivityController<AudioplayerActivity> first = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        host.run();
        show("First start", first.get());

        row(first.get(), 0).performClick();
        host.run();
        AudioService audioService = host.get(AudioService.class);
        // Skipped when no AudioService or player came up, for example when the track could not be
        // fetched.
        if (audioService != null && audioService.player != null) {
            Notification notification = shadowOf(audioService).getLastForegroundNotification();
            System.out.println("Plays: " + notification.extras.getString(Notification.EXTRA_TEXT)
                    + " (" + notification.extras.getString(Notification.EXTRA_TITLE) + "), "
                    + shadowOf(audioService.player).getState());
        }
        show("After a tap on the first track", first.get());

        // Opens the info dialog for the first row; it is dismissed so that the next long press
        // shows a new dialog.
        choose(first.get(), 0, 0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Track info: " + shadowOf(info).getTitle() + "\n" + shadowOf(info).getMessage());
        info.dismiss();

        // Menu item 1 removes the first track's download.
        choose(first.get(), 0, 1);
        show("After deleting the first track's download", first.get());

        // The first activity is fully torn down, and its pending work is run, before the second
        // start reads what it saved.
        first.pause().stop().destroy();
        host.run();
        show("Second start", Robolectric.buildActivity(AudioplayerActivity.class).setup().get());
    }

    private void choose(AudioplayerActivity activity, int position, int menuItem) {
        row(activity, position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
        host.run();
    }

    private View row(AudioplayerActivity activity, int position) {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        tracks.measure(0, 0);
        // A fixed 1080×1920 layout binds the rows; without it the view holder lookup returns null.
        tracks.layout(0, 0, 1080, 1920);
        return tracks.findViewHolderForAdapterPosition(position).itemView;
    }

    private void show(String heading, AudioplayerActivity activity) {
        // Runs pending host work first, so the printed texts reflect the last action.
        host.run();
        System.out.println("== " + heading + " ==");
        System.out.println(((TextView) activity.findViewById(R.id.status)).getText());
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        for (int position = 0; position < tracks.getAdapter().getItemCount(); position++) {
            View view = row(activity, position);
            System.out.println("  " + text(view, R.id.track_title) + " | " + text(view, R.id.track_description)
                    + " | " + text(view, R.id.track_status));
        }
    }

    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
