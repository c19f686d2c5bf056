package com.soldetro.thepolicemp3songs;

/**
 * The app's cache setting: caching is always on (there is no setting screen for it).
 */
final class CacheSettings {

	static boolean isCacheEnabled() {
		return true;
	}

}
