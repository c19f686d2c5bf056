package com.soldetro.thepolicemp3songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded tags of a bundled asset track; closes the descriptor when done.
 */
public class AssetTrackInfoLoader extends TrackInfoTask<AssetFileDescriptor> {

	public AssetTrackInfoLoader(TrackInfoTask.Callback callback) {
		super(callback);
	}

	@Override
	StreamInfo load(AssetFileDescriptor descriptor) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		} finally {
			retriever.release();
			descriptor.close();
		}
	}
}
