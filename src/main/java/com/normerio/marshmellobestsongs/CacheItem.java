package com.normerio.marshmellobestsongs;

/**
 * One entry of an AudioCacheMap: the play or download status of a URI, whether its file is
 * downloaded (pinned), where the file is and the saved play position.
 */
public class CacheItem {
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	Status status = Status.NONE;
	boolean pinned;
	String filePath = "";
	int position;

	static CacheItem empty() {
		return new CacheItem();
	}
}
