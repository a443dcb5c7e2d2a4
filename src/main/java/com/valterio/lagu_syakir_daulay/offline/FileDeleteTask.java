/*
 * Deletes a batch of files on a background thread and hands one combined result to the callback on
 * the main thread.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the paths it gets off the main thread, then tells the callback on the main thread
 * whether every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onFinished(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for(String path : paths) {
			// &= keeps looping after a failure, so every path is still tried; one false makes the
			// result false, and no paths gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onFinished(success);
	}
}
