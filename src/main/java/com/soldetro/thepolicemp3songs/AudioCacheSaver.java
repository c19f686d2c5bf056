/*
 * Runs on the IntentService worker thread, one intent at a time. It writes the AUDIO_CACHE map
 * with AudioCacheMap.write into a private app file, replacing any earlier content, in the format
 * AudioCacheLoader reads. It then broadcasts the result carrying FILENAME, so a receiver can tell
 * which file it is about.
 */
package com.soldetro.thepolicemp3songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.soldetro.thepolicemp3songs.extra.FILENAME");
		final AudioCacheMap map = intent.getParcelableExtra("com.soldetro.thepolicemp3songs.extra.AUDIO_CACHE");
		// Stays SAVED unless opening, writing or closing the file throws an IOException. The
		// broadcast is sent in both cases.
		String action = "com.soldetro.thepolicemp3songs.AudioCacheSaver.broadcast.SAVED";
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, MODE_PRIVATE)))) {
			map.write(out);
		} catch (final IOException e) {
			action = "com.soldetro.thepolicemp3songs.AudioCacheSaver.broadcast.ERROR";
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.soldetro.thepolicemp3songs.extra.FILENAME", fileName);
		this.sendBroadcast(result);
	}

}
