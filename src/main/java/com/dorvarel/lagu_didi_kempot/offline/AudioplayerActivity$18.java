package com.dorvarel.lagu_didi_kempot.offline;

/**
 * Opens dialog 2 with only title and location filled; every other info field is blanked.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first, as in the other info handlers.
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        AudioplayerActivity.access$5100(outer);
        outer.showingTrackInfo = true;
        AudioplayerActivity.access$5500(outer);
        outer.showDialog(2);
    }
}
