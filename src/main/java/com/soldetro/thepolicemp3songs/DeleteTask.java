package com.soldetro.thepolicemp3songs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports whether it went, back on the main thread.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		this.callback.onDeleted(success);
	}

}
