package com.normerio.marshmellobestsongs;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map in
 * memory, else the file, else a new map) and saves that file. It answers SAVED or ERROR with the
 * request's extras, so KEY, PATH and the autoplay extras go back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.startInForeground(this, 3);
		String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.KEY");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) map = load(filename);
			map.setTempPath(key, intent.getStringExtra("com.normerio.marshmellobestsongs.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
			result = "SAVED";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		AudioCacheLoader.reply(this, intent, "com.normerio.marshmellobestsongs.AudioCacheUpdater.broadcast." + result);
	}

	private AudioCacheMap load(String filename) throws IOException, JSONException {
		try {
			return AudioCacheLoader.read(this, filename);
		} catch (FileNotFoundException e) {
			return new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		}
	}
}
