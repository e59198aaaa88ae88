/*
 * Player activity subclass whose four nested helpers each keep a reference to one player instance
 * and write its fields directly. TrackDataListener passes loaded data to handleTrackData together
 * with the item it was made for, and stores the message of two download errors in errorMessage.
 * TrackInfoCallback and UntaggedTrackInfo both close the reading-info dialog, reset and refill the
 * info fields from the item and any TrackInfo, prepare and refresh the display, then show the
 * track info dialog. TrackInfoError only closes the reading dialog and shows a toast.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.widget.Toast;

/**
 * The player screen under a generated name, with its own track and track info listeners.
 */
public class Audioplayer_1590156740_5911517cc3 extends AudioplayerActivity {
    /**
     * Item and player are fixed at construction, so every callback refers to the track it was
     * created for.
     */
    static final class TrackDataListener implements TrackLoader.PlaylistListener {
        final Audioplayer_1590156740_5911517cc3 player;
        final AudioItem item;

        TrackDataListener(final Audioplayer_1590156740_5911517cc3 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Forwards the data together with the item this listener was created for.
         */
        @Override
        public final void onLoaded(final TrackData trackData) {
            this.player.handleTrackData(this.item, trackData);
        }

        /**
         * Only a download that did not start or failed keeps the message. Every other code is
         * ignored.
         */
        @Override
        public final void onError(final String message, final int code) {
            if (code == TrackLoader.ERROR_DOWNLOAD_NOT_STARTED || code == TrackLoader.ERROR_DOWNLOAD_FAILED) {
                // A later matching error overwrites the earlier message; nothing in this class
                // clears it.
                this.player.errorMessage = message;
            }
        }
    }

    /**
     * Takes the tag result for one item; the item, not the TrackInfo, supplies title and location.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audioplayer_1590156740_5911517cc3 player;
        final AudioItem item;

        TrackInfoCallback(final Audioplayer_1590156740_5911517cc3 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Fields are filled before prepareTrackDisplay runs and before the track info dialog shows.
         */
        @Override
        public final void onInfo(final TrackInfo trackInfo) {
            // removeDialog also discards the saved dialog, so the next showDialog of that id
            // builds it afresh.
            this.player.removeDialog(DIALOG_READING_INFO);
            // resetTrackInfo runs before any assignment, so the values set below are the ones
            // prepareTrackDisplay sees.
            this.player.resetTrackInfo();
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
            // Location always comes from the item, even when TrackInfo is present.
            this.player.infoLocation = this.item.location;
            this.player.prepareTrackDisplay();
            // Set before the track info dialog is shown.
            this.player.showingTrackInfo = true;
            this.player.refreshTrackViews();
            this.player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Holds only the item, since its run path takes no TrackInfo.
     */
    static final class UntaggedTrackInfo implements Runnable {
        final Audioplayer_1590156740_5911517cc3 player;
        final AudioItem item;

        UntaggedTrackInfo(final Audioplayer_1590156740_5911517cc3 player, final AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /**
         * Same path as the info callback when no track info is available. Only title and location are
         * kept.
         */
        @Override
        public final void run() {
            this.player.removeDialog(DIALOG_READING_INFO);
            // Same order as onInfo: reset, fill, prepare, set the flag, refresh, then show.
            this.player.resetTrackInfo();
            this.player.infoTitle = this.item.title;
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
            this.player.infoComment = "";
            this.player.infoLocation = this.item.location;
            this.player.prepareTrackDisplay();
            this.player.showingTrackInfo = true;
            this.player.refreshTrackViews();
            this.player.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Keeps no item because it changes no track field.
     */
    static final class TrackInfoError implements Runnable {
        final Audioplayer_1590156740_5911517cc3 player;

        TrackInfoError(final Audioplayer_1590156740_5911517cc3 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // The reading dialog is closed on the failure path too, so it does not stay open when
            // info can't be read.
            this.player.removeDialog(DIALOG_READING_INFO);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
