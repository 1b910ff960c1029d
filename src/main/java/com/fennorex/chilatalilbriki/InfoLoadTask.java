package com.fennorex.chilatalilbriki;

import android.os.AsyncTask;

/**
 * One track info lookup, run off the main thread. The result (or the exception that ended the
 * work) comes back to {@link #deliver} on the main thread; a cancelled task delivers nothing,
 * because AsyncTask then calls onCancelled instead of onPostExecute.
 */
abstract class InfoLoadTask<P> extends AsyncTask<P, Void, Object> {

	@SafeVarargs
	@Override
	protected final Object doInBackground(P... params) {
		try {
			// Only the first parameter is used. When none is passed, load gets null.
			return load(params.length > 0 ? params[0] : null);
		} catch (Exception e) {
			// Checked and runtime exceptions alike become the result. Errors still propagate.
			return e;
		}
	}

	@Override
	protected final void onPostExecute(Object result) {
		if (!isCancelled()) {
			deliver(result);
		}
	}

	/** Runs on the worker thread. */
	abstract Object load(P param) throws Exception;

	/** Runs on the main thread with what load returned or threw. */
	abstract void deliver(Object result);
}
