package com.soldetro.thepolicemp3songs;

import com.soldetro.thepolicemp3songs.CacheItem.CacheState;

/**
 * The audio cache, keyed by track URL. Both the map and the service that forwards to it
 * implement it.
 */
public interface CacheBindingRef {

	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.CacheState state);
	}

	CacheItem getItem(String fileName);

	void updateItem(String fileName, int value);

	void updateItem(String fileName, int value, CacheState state);

	void setState(String fileName, CacheState state);

	void setFilePath(String fileName, String filePath);

	void setDownloaded(String fileName, boolean downloaded);

	void setStatusListener(StatusListener listener);

	boolean hasItem(String fileName);

	boolean isDownloaded(String fileName);

	CacheState getState(String fileName);

	String getFilePath(String fileName);

	String getFileName(String fileName);

	String buildFilePath(String fileName);

	String getCacheDirectory();

}
