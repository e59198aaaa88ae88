package com.dorvarel.lagu_didi_kempot.offline;

/**
 * Listener tied to one AudioItem; loaded track data goes to handleTrackData together with that
 * item.
 */
final class Audioplayer_1590156742_3862b33814$16 implements TrackLoader.PlaylistListener {

	final /* synthetic */ Audioplayer_1590156742_3862b33814 this$0;
	final /* synthetic */ AudioItem v;

	Audioplayer_1590156742_3862b33814$16(Audioplayer_1590156742_3862b33814 audioplayer_1590156742_3862b33814,
			AudioItem audioItem) {
		this.this$0 = audioplayer_1590156742_3862b33814;
		this.v = audioItem;
	}

	@Override
	public final void onLoaded(TrackData trackData) {
		this.this$0.handleTrackData(this.v, trackData);
	}

	@Override
	public final void onError(String tag, int errCode) {
		// Only codes -3 and -1 store the tag in errorMessage. Any other code is ignored.
		switch (errCode) {
		case -3:
		case -1:
			this.this$0.errorMessage = tag;
			return;
		}
	}
}
