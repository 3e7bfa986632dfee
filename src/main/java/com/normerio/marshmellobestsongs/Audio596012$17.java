package com.normerio.marshmellobestsongs;

final class Audio596012$17 implements TrackDetailsListener
{
	final AudioItem item;
	final Audio596012 audio;
	Audio596012$17(Audio596012 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details)
	{
		// Dialog 3 is removed before the info fields are reset and refilled.
		audio.removeDialog(3);
		Audio596012.resetTrackDisplay(audio);
		audio.infoTitle = item.title;
		if (details != null)
		{
			audio.infoArtist = details.artist;
			audio.infoAlbum = details.album;
			audio.infoGenre = details.genre;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		Audio596012.refreshTrackInfo(audio);
		// Set only after every field is filled, and before dialog 2 is shown.
		audio.infoReady = true;
		Audio596012.prepareDialog(audio);
		audio.showDialog(2);
	}
}
