package com.soldetro.thepolicemp3songs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the embedded tags of a track given by a file path or an http(s) URL.
 */
public class FileTrackInfoLoader extends TrackInfoTask<String> {

	public FileTrackInfoLoader(TrackInfoTask.Callback callback) {
		super(callback);
	}

	@Override
	StreamInfo load(String url) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The one-argument form takes only file paths; a URL needs the form with headers.
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return readTags(retriever);
		} finally {
			retriever.release();
		}
	}
}
