package com.soldetro.thepolicemp3songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME written by AudioCacheSaver and reports LOADED with the map, or
 * ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FILENAME");
		final Intent result = new Intent("com.soldetro.thepolicemp3songs.AudioCacheLoader.broadcast.LOADED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.soldetro.thepolicemp3songs.extra.FILENAME", fileName);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(this.openFileInput(fileName)))) {
			result.putExtra("com.soldetro.thepolicemp3songs.extra.AUDIO_CACHE", AudioCacheMap.read(in));
		} catch (final FileNotFoundException e) {
			// No file yet is an empty cache. The service adopts a file name only on LOADED and
			// saves only that file, so an ERROR here would mean the file is never written.
			result.putExtra("com.soldetro.thepolicemp3songs.extra.AUDIO_CACHE", new AudioCacheMap());
		} catch (final IOException e) {
			result.setAction("com.soldetro.thepolicemp3songs.AudioCacheLoader.broadcast.ERROR");
		}
		this.sendBroadcast(result);
	}

}
