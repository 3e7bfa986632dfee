package com.normerio.marshmellobestsongs;

final class Audio596013$18 implements Runnable {
	final AudioItem item;
	final Audio596013 outerThis;

	Audio596013$18(final Audio596013 audio, final AudioItem audioitem) {
		super();
		outerThis = audio;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the info dialog with only title and subtitle. Artist, album, year and genre are
		// cleared, matching Audio596013$17 when no details arrive.
		outerThis.removeDialog(3);
		outerThis.checkUiControlPanelVisibility();
		outerThis.setSelectItemsPlayButtonImage();

		// Display the track info dialog with no details...
		outerThis.infoTitle =
			item.title;
		outerThis.infoArtist = "";
		outerThis.infoAlbum = "";
		outerThis.infoYear = "";
		outerThis.infoGenre = "";
		outerThis.infoSubtitle =
			item.subtitle;

		// Get the track URI...
		outerThis.getSelectedTrackUri();

		// Flag that the track info is to be shown...
		outerThis.trackInfoPending = true;

		outerThis.showDialog(2);
	}
}
