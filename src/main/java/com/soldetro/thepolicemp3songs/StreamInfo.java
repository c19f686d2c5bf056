package com.soldetro.thepolicemp3songs;

/**
 * What a track info loader found: a description and, for a live stream, the figures of its
 * Shoutcast status page. empty() is one shared instance that callers compare by reference to mean
 * "nothing found".
 */
public class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo("");

	private final String description;

	int online;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;

	StreamInfo(String description) {
		this.description = description;
	}

	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getDescription() {
		return this.description;
	}
}
