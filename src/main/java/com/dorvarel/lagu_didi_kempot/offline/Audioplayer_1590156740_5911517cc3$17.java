package com.dorvarel.lagu_didi_kempot.offline;

final class Audioplayer_1590156740_5911517cc3$17 implements InfoCallback {
    final Audioplayer_1590156740_5911517cc3 player;
    final AudioItem item;
    
    Audioplayer_1590156740_5911517cc3$17(final Audioplayer_1590156740_5911517cc3 player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    /**
     * Fields are filled before access$5100 runs and before showDialog(2).
     */
    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1590156740_5911517cc3.access$5300(this.player);
        this.player.infoTitle = this.item.title;
        // With no track info, artist, album and genre become empty strings rather than keeping the
        // previous track's values. The comment is always cleared.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        }
        else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoLocation = this.item.location;
        Audioplayer_1590156740_5911517cc3.access$5100(this.player);
        // Set before showDialog(2) is called.
        this.player.showingTrackInfo = true;
        Audioplayer_1590156740_5911517cc3.access$5500(this.player);
        this.player.showDialog(2);
    }
}
