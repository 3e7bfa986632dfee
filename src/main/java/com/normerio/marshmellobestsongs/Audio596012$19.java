package com.normerio.marshmellobestsongs;

import android.widget.Toast;

final class Audio596012$19 implements Runnable
{
	final Audio596012 audio;
	Audio596012$19(Audio596012 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the toast, so it does not stay open after the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
