package com.soldetro.thepolicemp3songs;

/**
 * One URL's entry in the audio cache map: its download/playback state and its file.
 */
public class CacheItem {

	public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	CacheState state = CacheState.NONE;
	/** Set while a downloaded file belongs in the cache; the screen evicts such an entry once its file is gone. */
	boolean keepCached;
	boolean downloaded;
	String filePath = "";
	int value;

	static CacheItem empty() {
		return new CacheItem();
	}

}
