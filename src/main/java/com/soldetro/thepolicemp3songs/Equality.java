package com.soldetro.thepolicemp3songs;

/**
 * Null-safe equality for playlist fields (Strings, enums and Lists).
 */
final class Equality {
	private Equality() {
	}

	static boolean equal(Object first, Object second) {
		return (first == second) || ((first != null) && first.equals(second));
	}
}
