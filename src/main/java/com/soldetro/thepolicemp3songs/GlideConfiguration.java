package com.soldetro.thepolicemp3songs;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	/**
	 * Apply options to the application
	 * 
	 * @param builder
	 *            The builder that manages the set of options for Glide
	 */
	@Override
	public final void a(f_2 builder) {
		// ARGB_8888 stores four bytes per pixel, double the memory of RGB_565.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888; // High resolution
	}
}
