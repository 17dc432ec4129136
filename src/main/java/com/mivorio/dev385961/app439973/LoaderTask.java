package com.mivorio.dev385961.app439973;

import android.os.AsyncTask;

/**
 * A track-info lookup of the audio pages: load() runs on a worker thread and its result goes to
 * the task's Callback on the main thread, unless the task was cancelled. A null result is a
 * failure.
 */
public abstract class LoaderTask<Params> extends AsyncTask<Params, Void, Object> {

	public interface Callback {
		void onTaskSuccessful(Object result);

		void onTaskFailed();
	}

	private final Callback callback;

	LoaderTask(Callback callback) {
		this.callback = callback;
	}

	protected abstract Object load(Params param);

	@Override
	protected final Object doInBackground(Params... params) {
		return load(params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result != null) {
			callback.onTaskSuccessful(result);
		} else {
			callback.onTaskFailed();
		}
	}
}
