package com.soldetro.thepolicemp3songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info loaders: loads a StreamInfo for one parameter in the background and
 * reports it to the Callback on the main thread. A cancelled task reports onCancelled, and an
 * exception thrown by load reports onError.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

	public interface Callback {
		void onCompletion(StreamInfo info);

		void onCancelled();

		void onError(String message);
	}

	private final Callback callback;

	private Exception error;

	TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	abstract StreamInfo load(P param) throws Exception;

	@SafeVarargs
	@Override
	protected final StreamInfo doInBackground(P... params) {
		try {
			return this.load(params[0]);
		} catch (Exception exception) {
			this.error = exception;
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (this.error != null) {
			this.callback.onError(this.error.toString());
		} else {
			this.callback.onCompletion(info);
		}
	}

	@Override
	protected void onCancelled() {
		this.callback.onCancelled();
	}

	/**
	 * The tags of the retriever's source as a description: the title on the first line, then
	 * "artist - album (year)" with whichever of the three are present. No tags give
	 * StreamInfo.empty().
	 */
	static StreamInfo readTags(MediaMetadataRetriever retriever) {
		String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
		String line = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (album.length() > 0) {
			line = (line.length() > 0) ? line + " - " + album : album;
		}
		if (year.length() > 0) {
			line = (line.length() > 0) ? line + " (" + year + ")" : year;
		}
		String description = title;
		if (line.length() > 0) {
			description = (description.length() > 0) ? description + System.getProperty("line.separator") + line : line;
		}
		return (description.length() > 0) ? new StreamInfo(description) : StreamInfo.empty();
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return (value != null) ? value.trim() : "";
	}
}
