package com.dorvarel.lagu_didi_kempot.offline;

/**
 * Fills the track fields for one AudioItem once info arrives. The name and url always come from
 * the item.
 */
final class Audioplayer_1590156742_3862b33814$17 implements InfoCallback {

	final /* synthetic */ Audioplayer_1590156742_3862b33814 this$0;
	final /* synthetic */ AudioItem v;

	Audioplayer_1590156742_3862b33814$17(Audioplayer_1590156742_3862b33814 audioplayer_1590156742_3862b33814,
			AudioItem audioItem) {
		this.this$0 = audioplayer_1590156742_3862b33814;
		this.v = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackName = this.v.name;
		// A null result gives empty strings, not nulls, for artist, album and genre.
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackGenre = trackInfo.genre;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackUrl = this.v.url;
		// Fields and display are prepared before trackInfoReady is set and the views refresh, so
		// the views never see half-filled data.
		this.this$0.prepareTrackDisplay();
		this.this$0.trackInfoReady = true;
		this.this$0.refreshTrackViews();
		this.this$0.showDialog(2);
	}
}
