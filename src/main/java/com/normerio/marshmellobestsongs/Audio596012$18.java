package com.normerio.marshmellobestsongs;

final class Audio596012$18 implements Runnable
{
	final AudioItem item;
	final Audio596012 audio;

	Audio596012$18(Audio596012 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows dialog 2 with only the item's own title and description; every other field is left
		// blank.
		audio.removeDialog(3);
		Audio596012.resetTrackDisplay(audio);
		Audio596012.prepareDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		Audio596012.refreshTrackInfo(audio);
		audio.infoReady = true;
		audio.showDialog(2);
	}
}
