/*
 * Player activity subclass with four nested helpers bound to one activity instance; they write the
 * activity's fields and call its methods directly. Loaded track data goes to handleTrackData with
 * the listener's item, and two download error codes set errorMessage. The info callback and
 * UntaggedTrackInfo close the reading dialog, fill the info fields from the item plus an optional
 * TrackInfo and open the track info dialog. TrackInfoError closes the reading dialog and reports
 * failure by toast.
 */
package com.dorvarel.lagu_didi_kempot.offline;

import android.widget.Toast;

/**
 * The player screen under a generated name, with its own track and track info listeners.
 */
public class Audioplayer_1590156742_3862b33814 extends AudioplayerActivity {
	/**
	 * Listener tied to one AudioItem; loaded track data goes to handleTrackData together with that
	 * item.
	 */
	static final class TrackDataListener implements TrackLoader.PlaylistListener {

		/**
		 * Both references are set once in the constructor and never reassigned.
		 */
		final Audioplayer_1590156742_3862b33814 activity;
		final AudioItem item;

		TrackDataListener(Audioplayer_1590156742_3862b33814 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onLoaded(TrackData trackData) {
			this.activity.handleTrackData(this.item, trackData);
		}

		@Override
		public final void onError(String tag, int errCode) {
			// Only a download that did not start or failed stores the tag in errorMessage. Any other
			// code is ignored.
			switch (errCode) {
			case TrackLoader.ERROR_DOWNLOAD_NOT_STARTED:
			case TrackLoader.ERROR_DOWNLOAD_FAILED:
				this.activity.errorMessage = tag;
				// Returning here has the same effect as a break, since nothing follows the switch.
				return;
			}
		}
	}

	/**
	 * Fills the track fields for one AudioItem once info arrives. The name and url always come from
	 * the item.
	 */
	static final class TrackInfoCallback implements InfoCallback {

		final Audioplayer_1590156742_3862b33814 activity;
		/**
		 * The item whose title and location fill infoTitle and infoLocation, whatever TrackInfo
		 * reports.
		 */
		final AudioItem item;

		TrackInfoCallback(Audioplayer_1590156742_3862b33814 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onInfo(TrackInfo trackInfo) {
			// The reading dialog is closed first; removeDialog also drops it, so a later
			// showDialog recreates it.
			this.activity.removeDialog(DIALOG_READING_INFO);
			this.activity.resetTrackInfo();
			this.activity.infoTitle = this.item.title;
			// A null result gives empty strings, not nulls, for artist, album and genre.
			if (trackInfo != null) {
				this.activity.infoArtist = trackInfo.artist;
				this.activity.infoAlbum = trackInfo.album;
				this.activity.infoGenre = trackInfo.genre;
			} else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoGenre = "";
			}
			// The comment is blanked whether or not TrackInfo arrived.
			this.activity.infoComment = "";
			this.activity.infoLocation = this.item.location;
			// Fields and display are prepared before showingTrackInfo is set and the views refresh, so
			// the views never see half-filled data.
			this.activity.prepareTrackDisplay();
			this.activity.showingTrackInfo = true;
			this.activity.refreshTrackViews();
			this.activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Shows the item's name and url with blank artist, album, genre and comment.
	 */
	static final class UntaggedTrackInfo implements Runnable {

		final Audioplayer_1590156742_3862b33814 activity;
		/**
		 * Only title and location are taken from this item; every other field is blanked.
		 */
		final AudioItem item;

		UntaggedTrackInfo(Audioplayer_1590156742_3862b33814 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(DIALOG_READING_INFO);
			// Fields are assigned after resetTrackInfo, so these values are the ones left for
			// prepareTrackDisplay.
			this.activity.resetTrackInfo();
			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoLocation = this.item.location;
			this.activity.prepareTrackDisplay();
			this.activity.showingTrackInfo = true;
			this.activity.refreshTrackViews();
			this.activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes the reading dialog and shows a toast. It leaves the track fields unchanged.
	 */
	static final class TrackInfoError implements Runnable {

		/**
		 * Only the activity is kept; no item is needed because no track field changes.
		 */
		final Audioplayer_1590156742_3862b33814 activity;

		TrackInfoError(Audioplayer_1590156742_3862b33814 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(DIALOG_READING_INFO);
			// The outer instance serves as the Context for the toast.
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
