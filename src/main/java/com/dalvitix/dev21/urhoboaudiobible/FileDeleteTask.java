package com.dalvitix.dev21.urhoboaudiobible;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the UI thread and tells the callback whether all went. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleteResult(deleted);
	}
}
