package com.normerio.marshmellobestsongs;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by URI, oldest first. The service, the loader, the saver
 * and the updater reach a map from different threads, so every access is synchronized.
 */
public class AudioCacheMap {
	interface FileDeleteListener {
		void onFileDeleted(String fromUri, String toPath, boolean result);
	}

	/**
	 * Stands for no cache at all; it holds nothing.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	FileDeleteListener deleteListener;
	AudioCacheInterface.CacheStatusListener statusListener;
	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	/**
	 * The status listener hears only real changes.
	 */
	synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = obtain(key);
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) statusListener.onStatusChanged(key, status);
		}
	}

	synchronized boolean isCached(String key) {
		return getItem(key).pinned;
	}

	synchronized void setCached(String key, boolean cached) {
		obtain(key).pinned = cached;
	}

	synchronized String getPath(String key) {
		return getItem(key).filePath;
	}

	// The download's path is the item's path from the start.
	synchronized String getTempPath(String key) {
		return getPath(key);
	}

	synchronized void setTempPath(String key, String path) {
		obtain(key).filePath = path;
	}

	/**
	 * A path in the download folder named after the URI's last segment, with a number in front
	 * when a file or another entry already has that name.
	 */
	synchronized String newTempPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null) name = "audio";
		File file = new File(getDirectory(), name);
		for (int n = 1; file.exists() || isPathOfOther(uri, file.getPath()); n++) {
			file = new File(getDirectory(), n + "_" + name);
		}
		return file.getPath();
	}

	private boolean isPathOfOther(String key, String path) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(key) && entry.getValue().filePath.equals(path)) return true;
		}
		return false;
	}

	String getDirectory() {
		return new File(App.instance.getFilesDir(), "audio_cache").getPath();
	}

	synchronized void setPosition(String key, int position) {
		obtain(key).position = position;
	}

	synchronized void setPositionAndStatus(String key, int position, CacheItem.Status status) {
		setPosition(key, position);
		setStatus(key, status);
	}

	/**
	 * Takes in the other map's entries for URIs this map lacks; its own entries stay as they are.
	 */
	synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				if (!items.containsKey(entry.getKey())) put(entry.getKey(), entry.getValue());
			}
		}
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	/**
	 * Past maxSize the oldest entry is dropped, and its file with it.
	 */
	private void put(String key, CacheItem item) {
		items.put(key, item);
		if (items.size() > maxSize) {
			Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
			Map.Entry<String, CacheItem> entry = oldest.next();
			oldest.remove();
			File file = new File(entry.getValue().filePath);
			if (file.exists()) {
				boolean result = file.delete();
				if (deleteListener != null) deleteListener.onFileDeleted(entry.getKey(), file.getPath(), result);
			}
		}
	}

	synchronized JSONArray toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			array.put(new JSONObject().
					put("uri", entry.getKey()).
					put("status", item.status.name()).
					put("pinned", item.pinned).
					put("filePath", item.filePath).
					put("position", item.position));
		}
		return array;
	}

	static AudioCacheMap fromJson(JSONArray array) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.status = CacheItem.Status.valueOf(object.getString("status"));
			item.pinned = object.getBoolean("pinned");
			item.filePath = object.getString("filePath");
			item.position = object.getInt("position");
			map.put(object.getString("uri"), item);
		}
		return map;
	}
}
