/*
 * Each start spawns one thread that makes a single HEAD request; results reach the listener only
 * through the main-looper handler, so listener code runs on the main thread.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks a track's url with an HTTP HEAD off the main thread and answers on the main thread:
 * audio gives onDownloadable, an HTTP error or another type onStatus(artist, -1), an unreachable
 * server onStatus(artist, -3). The artist is the item's description.
 */
public class TrackLookup
{
	public interface Listener
	{
		void onDownloadable(Downloadable downloadable);

		void onStatus(String artist, int resultCode);
	}

	static final int RESULT_NOT_AUDIO = -1;
	static final int RESULT_UNREACHABLE = -3;
	private static final int TIMEOUT_MILLISECS = 15000;

	private final AudioItem item;
	private final Listener listener;
	/**
	 * Bound to the main looper whichever thread builds the TrackLookup.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public TrackLookup(AudioItem item, Listener listener)
	{
		this.item = item;
		this.listener = listener;
	}

	public void start()
	{
		// Every call starts a new thread and a new request.
		new Thread(this::lookUp, "TrackLookup").start();
	}

	private void lookUp()
	{
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			connection.setRequestProperty("Accept", "audio/*");
			try {
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				// e.g. 200 with "audio/mpeg" gives a Downloadable, while 200 with "text/html", 404
				// or a missing Content-Type gives RESULT_NOT_AUDIO.
				if(code / 100 == 2 && type != null && type.startsWith("audio/")) {
					// The url after any redirect is the one that serves the audio.
					final Downloadable downloadable = new Downloadable(connection.getURL().toString());
					handler.post(() -> listener.onDownloadable(downloadable));
				} else {
					handler.post(() -> listener.onStatus(item.description, RESULT_NOT_AUDIO));
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException | IllegalArgumentException e) {
			handler.post(() -> listener.onStatus(item.description, RESULT_UNREACHABLE));
		}
	}
}
