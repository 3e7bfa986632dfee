package com.normerio.marshmellobestsongs;

// Receives the track details and shows the track info dialog...
final class Audio596013$17 implements TrackDetailsListener {
	final AudioItem item;
	final Audio596013 outerThis;

	Audio596013$17(final Audio596013 audio, final AudioItem audioitem) {
		super();
		outerThis = audio;
		item = audioitem;
	}

	@Override
	public void onTrackDetails(final TrackDetails trackdetails) {
		// Remove the progress dialog...
		outerThis.removeDialog(3);

		outerThis.checkUiControlPanelVisibility();

		outerThis.infoTitle =
			item.title;
		// Missing details become empty strings, so the dialog never gets null artist, album or
		// year.
		if (trackdetails != null) {
			outerThis.infoArtist =
				trackdetails.artist;
			outerThis.infoAlbum =
				trackdetails.album;
			outerThis.infoYear =
				trackdetails.year;
		}
		else {
			// No details available...
			outerThis.infoArtist = "";
			outerThis.infoAlbum = "";
			outerThis.infoYear = "";
		}
		// Genre is always cleared, even when details arrive.
		outerThis.infoGenre = "";
		outerThis.infoSubtitle = item.subtitle;

		// Get the track URI...
		outerThis.getSelectedTrackUri();

		// Flag that the track info is to be shown...
		outerThis.trackInfoPending = true;

		// Set/update the play-button image...
		outerThis.setSelectItemsPlayButtonImage();

		// Now display the track info dialog...
		outerThis.showDialog(2);
	}
}
