package com.dorvarel.lagu_didi_kempot.offline;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast instead of opening dialog 2.
 */
final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity outer;

    AudioplayerActivity$19(AudioplayerActivity activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
