package com.normerio.marshmellobestsongs;

// An anonymous implementation of the ResolverListener interface...
final class Audio596013$16 implements ResolverCallback.ResolverListener {
	final AudioItem item;
	final Audio596013 outerThis;

	Audio596013$16(final Audio596013 audio, final AudioItem audioitem) {
		super();
		outerThis = audio;
		item = audioitem;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackinfo) {
		// The track info was resolved - show it...
		outerThis.showDisplayTrackInfoDialog(
			item,
			trackinfo);
	}

	/**
	 * Only codes -3 and -1 keep the message. Any other code leaves trackInfoError unchanged.
	 */
	@Override
	public void onError(final String message, int error) {
		// Resolving the track info failed...
		if (error == -3 ||
			error == -1) {
			// Save the error message to display...
			outerThis.trackInfoError = message;
		}
	}
}
