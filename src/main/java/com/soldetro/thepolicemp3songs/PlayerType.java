package com.soldetro.thepolicemp3songs;

/**
 * How the audio screen plays its tracks: through the streaming AudioService.
 */
public enum PlayerType {
	STREAM
}
