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
	public final void onInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.infoTitle = this.v.title;
		// A null result gives empty strings, not nulls, for artist, album and genre.
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.v.location;
		// Fields and display are prepared before showingTrackInfo is set and the views refresh, so
		// the views never see half-filled data.
		this.this$0.prepareTrackDisplay();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackViews();
		this.this$0.showDialog(2);
	}
}
