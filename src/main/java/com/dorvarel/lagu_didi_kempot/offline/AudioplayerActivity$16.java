package com.dorvarel.lagu_didi_kempot.offline;

/**
 * Listener that passes loaded track data for one item back to the activity.
 */
final class AudioplayerActivity$16 implements TrackLoader.PlaylistListener {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackData trackData) {
        AudioplayerActivity.access$3300(this.outer, this.item, trackData);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; all other codes are ignored.
        if ((code == -3) || (code == -1)) {
            this.outer.errorMessage = message;
        }
    }
}
