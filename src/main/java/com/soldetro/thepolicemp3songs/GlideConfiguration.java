package com.soldetro.thepolicemp3songs;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	/**
	 * Apply options to the application
	 * 
	 * @param builder
	 *            The builder that manages the set of options for Glide
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// ARGB_8888 stores four bytes per pixel, double the memory of RGB_565.
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888); // High resolution
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
		// The app adds no model loaders of its own.
	}
}
