package com.normerio.marshmellobestsongs;

final class Audio596012$16 implements ResolverCallback.ResolverListener
{
	final AudioItem item;
	final Audio596012 audio;
	Audio596012$16(Audio596012 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResolved(TrackInfo result)
	{
		Audio596012.applyTrackInfo(this.audio, this.item, result);
	}

	@Override
	public final void onError(String message, int errorType)
	{
		// Only error types -3 and -1 record the message; all others are ignored.
		if (errorType == -3 || errorType == -1)
		{
			this.audio.lastErrorMessage = message;
		}
	}
}
