package com.normerio.marshmellobestsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and tells AudioCacheService how it goes
 * with DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR broadcasts that carry every extra of
 * the request.
 */
public class FileDownloader extends IntentService {
	/**
	 * When each URI was last cancelled: its downloads requested until then stop. A CANCEL is noted
	 * in onStartCommand, on the main thread, so it reaches the download that the worker thread runs
	 * or has queued.
	 */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("com.normerio.marshmellobestsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FROM_URI"),
					intent.getLongExtra("com.normerio.marshmellobestsongs.extra.TIMESTAMP", 0L));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.normerio.marshmellobestsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		AudioCacheSaver.startInForeground(this, 1);
		String fromUri = intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.normerio.marshmellobestsongs.extra.TO_PATH"));
		if (isCancelled(intent)) {
			reply(intent, "CANCELLED");
			return;
		}
		reply(intent, "DOWNLOADING");
		String result = "DOWNLOADED";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.normerio.marshmellobestsongs.extra.ACCEPT_HEADER"));
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			// A type such as "text/html; charset=utf-8" is compared without its parameters.
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.normerio.marshmellobestsongs.extra.UNACCEPTABLE_MIME_TYPES");
			if ((refused != null) && refused.contains(type)) {
				intent.putExtra("com.normerio.marshmellobestsongs.extra.ERROR_MESSAGE", getString(R.string.download_refused_mime_type, type));
				result = "ERROR";
			}
			else if (!copy(intent, connection.getInputStream(), file, connection.getContentLength())) {
				result = "CANCELLED";
			}
		} catch (IOException e) {
			intent.putExtra("com.normerio.marshmellobestsongs.extra.ERROR_MESSAGE", getString(R.string.download_failed, e.getMessage()));
			result = "ERROR";
		} finally {
			if (connection != null) connection.disconnect();
		}
		// Nothing of a download that did not end is kept.
		if (!result.equals("DOWNLOADED")) file.delete();
		reply(intent, result);
	}

	/**
	 * Copies the body to the file, with a PROGRESS broadcast at most every half second. Returns
	 * false when the download was cancelled.
	 */
	private boolean copy(Intent intent, InputStream in, File file, long total) throws IOException {
		long progress = 0;
		long lastProgressTime = 0;
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) > 0; ) {
				if (isCancelled(intent)) return false;
				out.write(buffer, 0, n);
				progress += n;
				if (System.currentTimeMillis() - lastProgressTime >= 500) {
					lastProgressTime = System.currentTimeMillis();
					intent.putExtra("com.normerio.marshmellobestsongs.extra.PROGRESS_BYTES", progress);
					intent.putExtra("com.normerio.marshmellobestsongs.extra.TOTAL_BYTES", total);
					reply(intent, "PROGRESS");
				}
			}
		}
		return true;
	}

	private boolean isCancelled(Intent intent) {
		Long cancelTime = cancelTimes.get(intent.getStringExtra("com.normerio.marshmellobestsongs.extra.FROM_URI"));
		return (cancelTime != null) &&
				(cancelTime >= intent.getLongExtra("com.normerio.marshmellobestsongs.extra.TIMESTAMP", 0L));
	}

	private void reply(Intent intent, String result) {
		AudioCacheLoader.reply(this, intent, "com.normerio.marshmellobestsongs.FileDownloader.broadcast." + result);
	}
}
