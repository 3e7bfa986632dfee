package com.normerio.marshmellobestsongs;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService holds under FILENAME to that file of the app's files and
 * answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startInForeground(this, 2);
		String filename = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FILENAME");
		String result;
		try {
			write(this, filename, AudioCacheService.getCache(filename));
			result = "SAVED";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		AudioCacheLoader.reply(this, intent, "com.normerio.marshmellobestsongs.AudioCacheSaver.broadcast." + result);
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(map.toJson().toString().getBytes("UTF-8"));
		}
	}

	/**
	 * The saver, the updater and the downloader are started as foreground services, so each shows
	 * a notification of its own (its id) on AudioCacheService's channel while it works.
	 */
	static void startInForeground(Service service, int id) {
		service.startForeground(id,
				new NotificationCompat.Builder(service, "audio_cache").
						setContentTitle(service.getString(R.string.audio_manager_notification_channel)).
						setSmallIcon(android.R.drawable.stat_sys_download).
						build());
	}
}
