package com.dorvarel.lagu_didi_kempot.offline;

/**
 * Shows the item's name and url with blank artist, album, genre and comment.
 */
final class Audioplayer_1590156742_3862b33814$18 implements Runnable {

	final /* synthetic */ Audioplayer_1590156742_3862b33814 this$0;
	final /* synthetic */ AudioItem v;

	Audioplayer_1590156742_3862b33814$18(Audioplayer_1590156742_3862b33814 audioplayer_1590156742_3862b33814,
			AudioItem audioItem) {
		this.this$0 = audioplayer_1590156742_3862b33814;
		this.v = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.infoTitle = this.v.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.v.location;
		this.this$0.prepareTrackDisplay();
		this.this$0.showingTrackInfo = true;
		this.this$0.refreshTrackViews();
		this.this$0.showDialog(2);
	}
}
