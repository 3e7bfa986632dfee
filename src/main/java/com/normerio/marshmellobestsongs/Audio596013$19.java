package com.normerio.marshmellobestsongs;

import android.widget.Toast;

final class Audio596013$19 implements Runnable {
	final Audio596013 outerThis;

	Audio596013$19(final Audio596013 audio) {
		super();
		outerThis = audio;
	}

	@Override
	public final void run() {
		// Drops dialog 3 and reports the failure with a long toast instead of the info dialog.
		outerThis.removeDialog(3);
		Toast.makeText(
			outerThis,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
