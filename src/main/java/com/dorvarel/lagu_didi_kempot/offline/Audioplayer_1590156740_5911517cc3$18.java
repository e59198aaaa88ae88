package com.dorvarel.lagu_didi_kempot.offline;

final class Audioplayer_1590156740_5911517cc3$18 implements Runnable {
    final Audioplayer_1590156740_5911517cc3 player;
    final AudioItem item;
    
    Audioplayer_1590156740_5911517cc3$18(final Audioplayer_1590156740_5911517cc3 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    /**
     * Same path as the info callback when no track info is available. Only title and location are
     * kept.
     */
    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1590156740_5911517cc3.access$5300(this.player);
        this.player.infoTitle = this.item.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoLocation = this.item.location;
        Audioplayer_1590156740_5911517cc3.access$5100(this.player);
        this.player.showingTrackInfo = true;
        Audioplayer_1590156740_5911517cc3.access$5500(this.player);
        this.player.showDialog(2);
    }
}
