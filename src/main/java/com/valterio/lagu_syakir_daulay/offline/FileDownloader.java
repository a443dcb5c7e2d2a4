/*
 * Runs queued HTTP downloads one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onStartCommand records cancel times on the main thread, and the
 * running download in onHandleIntent checks them between reads, so a cancel can stop a download
 * already in progress. Bytes go from the connection into a .tmp file, which is renamed over the
 * target only after a complete, uncancelled download.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, writing a temp file beside it first. Every broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the extras of the download intent.
 */
public class FileDownloader extends IntentService
{
	static final String ACTION_CANCEL = "com.valterio.lagu_syakir_daulay.offline.FileDownloader.action.CANCEL";
	static final String BROADCAST_PREFIX = "com.valterio.lagu_syakir_daulay.offline.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.valterio.lagu_syakir_daulay.offline.extra.";
	static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
	static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
	static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	/**
	 * Used for both connect and read, so a stalled server ends in an IOException and an ERROR
	 * broadcast.
	 */
	private static final int TIMEOUT_MILLISECS = 15000;
	/**
	 * Limits PROGRESS to about four broadcasts a second; the final one after the loop is sent
	 * regardless.
	 */
	private static final long PROGRESS_INTERVAL_MILLISECS = 250;

	// The time of the last CANCEL for each url. A download queued before it is cancelled.
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * onHandleIntent runs one download at a time, so a CANCEL is taken here on the main thread,
	 * where the running download sees it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			if(url != null) {
				// Without a TIMESTAMP the cancel time is now, which stops every download of that
				// url queued up to this moment.
				cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		// The cancel intent is still queued like any other, and onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String url = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// A download without a TIMESTAMP counts as stamped 0, so any recorded cancel for its url
		// stops it.
		long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		// The target itself is written only by the rename below, so it is never left half written.
		File temp = new File(toPath + ".tmp");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				// Parameters are cut off so only the bare type is compared: "text/html;
				// charset=utf-8" becomes "text/html", and a missing type becomes "".
				type = type != null ? type.split(";")[0].trim() : "";
				ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				// Any status outside 200-299 is an error, e.g. 404 / 100 gives 4; nothing is
				// written to disk.
				if(code / 100 != 2) {
					broadcastError(intent, "HTTP " + code + " " + url);
					return;
				}
				if(unacceptableTypes != null && unacceptableTypes.contains(type)) {
					broadcastError(intent, "Unacceptable type " + type + " " + url);
					return;
				}
				// -1 when the server sends no length; PROGRESS then carries -1 as the total until
				// the last one.
				long total = connection.getContentLength();
				broadcast(intent, "DOWNLOADING");
				long bytes = 0;
				long lastProgressTime = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
					byte[] buffer = new byte[8192];
					int count;
					// The cancel is checked after each read returns and before its chunk is
					// written, so a read blocked on a slow server delays the cancel until data or
					// the read timeout arrives.
					while((count = in.read(buffer)) >= 0) {
						if(isCancelled(url, timestamp)) {
							break;
						}
						out.write(buffer, 0, count);
						bytes += count;
						long now = System.currentTimeMillis();
						if(now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
							lastProgressTime = now;
							broadcastProgress(intent, bytes, total);
						}
					}
				}
				// A break and a normal end of stream both arrive here, so the cancel is checked
				// again to tell them apart and discard the partial file.
				if(isCancelled(url, timestamp)) {
					temp.delete();
					broadcast(intent, "CANCELLED");
					return;
				}
				// With an unknown length the final total is the bytes received, so the last
				// PROGRESS always shows bytes equal to total.
				broadcastProgress(intent, bytes, total < 0 ? bytes : total);
				File target = new File(toPath);
				// An earlier copy of the target is removed first so the rename can put the new
				// file in its place.
				target.delete();
				if(!temp.renameTo(target)) {
					throw new IOException("Unable to rename " + temp + " to " + target);
				}
				broadcast(intent, "DOWNLOADED");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure, including the failed rename, removes the temp file before ERROR is
			// sent.
			temp.delete();
			broadcastError(intent, e.toString());
		}
	}

	private boolean isCancelled(String url, long timestamp)
	{
		Long cancelTime = cancelTimes.get(url);
		// A cancel applies to downloads queued at or before its time: a cancel at 500 stops a
		// download stamped 500 but not one stamped 501.
		return cancelTime != null && cancelTime >= timestamp;
	}

	private void broadcastProgress(Intent source, long bytes, long total)
	{
		Intent progress = new Intent(source);
		progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
		progress.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcast(progress, "PROGRESS");
	}

	private void broadcastError(Intent source, String message)
	{
		Intent error = new Intent(source);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(error, "ERROR");
	}

	private void broadcast(Intent source, String name)
	{
		// The action is BROADCAST_PREFIX plus the stage name, e.g. the prefix followed by
		// PROGRESS, and it carries every extra of the given intent.
		Intent broadcast = new Intent(BROADCAST_PREFIX + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(source);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
