package com.dorvarel.lagu_didi_kempot.offline;

final class Audioplayer_1590156740_5911517cc3$16 implements TrackLoader.PlaylistListener {
    final Audioplayer_1590156740_5911517cc3 player;
    final AudioItem item;
    
    Audioplayer_1590156740_5911517cc3$16(final Audioplayer_1590156740_5911517cc3 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    /**
     * Forwards the data together with the item this listener was created for.
     */
    @Override
    public final void onLoaded(final TrackData trackData) {
        Audioplayer_1590156740_5911517cc3.access$3300(this.player, this.item, trackData);
    }
    
    /**
     * Only codes -3 and -1 keep the message. Every other code is ignored.
     */
    @Override
    public final void onError(final String message, final int code) {
        if (code == -3 || code == -1) {
            this.player.errorMessage = message;
        }
    }
}
