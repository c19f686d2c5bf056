package com.soldetro.thepolicemp3songs;

/**
 * The largest bitmap the GPU draws, read by MaxTextureSizeLinearLayout on its first hardware
 * draw. 2048 is the limit every device supports.
 */
final class TextureLimits {
	static int maxWidth = 2048;
	static int maxHeight = 2048;

	private TextureLimits() {
	}
}
