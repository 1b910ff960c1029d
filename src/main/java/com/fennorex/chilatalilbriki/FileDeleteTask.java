package com.fennorex.chilatalilbriki;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files on a worker thread and reports on the main thread whether all of them are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback { void onResult(boolean succeeded); }

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) { this.callback = callback; }

	@Override protected Boolean doInBackground(String... paths) {
		// No paths at all counts as failure, not as nothing to delete.
		boolean succeeded = (paths != null) && (paths.length > 0);
		if (succeeded) {
			for (String path : paths) {
				final File file = new File(path);
				// A delete that fails on a file that is already gone still counts as success.
				if (! file.delete() && file.exists()) succeeded = false;
			}
		}
		return succeeded;
	}

	@Override protected void onPostExecute(Boolean result) {
		// A null result is reported as false.
		if (callback != null) callback.onResult((result != null) && result);
	}
}
