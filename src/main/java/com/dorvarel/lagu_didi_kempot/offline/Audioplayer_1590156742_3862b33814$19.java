package com.dorvarel.lagu_didi_kempot.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. It leaves the track fields unchanged.
 */
final class Audioplayer_1590156742_3862b33814$19 implements Runnable {

	final /* synthetic */ Audioplayer_1590156742_3862b33814 this$0;

	Audioplayer_1590156742_3862b33814$19(Audioplayer_1590156742_3862b33814 audioplayer_1590156742_3862b33814) {
		this.this$0 = audioplayer_1590156742_3862b33814;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// The outer instance serves as the Context for the toast.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
