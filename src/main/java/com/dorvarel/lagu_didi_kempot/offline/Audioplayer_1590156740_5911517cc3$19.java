package com.dorvarel.lagu_didi_kempot.offline;

import android.widget.Toast;

final class Audioplayer_1590156740_5911517cc3$19 implements Runnable {
    final Audioplayer_1590156740_5911517cc3 player;
    
    Audioplayer_1590156740_5911517cc3$19(final Audioplayer_1590156740_5911517cc3 player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Toast duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
