package com.dorvarel.lagu_didi_kempot.offline;

/**
 * Fills the activity's track-info fields from the lookup result, then shows dialog 2.
 */
final class AudioplayerActivity$17 implements InfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blank.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is always cleared, even when trackInfo is present.
        outer.infoComment = "";
        outer.infoLocation = item.location;
        AudioplayerActivity.access$5100(outer);
        outer.showingTrackInfo = true;
        AudioplayerActivity.access$5500(outer);
        outer.showDialog(2);
    }
}
