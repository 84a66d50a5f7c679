package com.brirenex.lagutherain;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the UI thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteResult(boolean wasDeleted);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	// True when every path was deleted
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;

		for (String path : paths) {
			if (!new File(path).delete()) {
				result = false;
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleteResult(result);
	}
}
