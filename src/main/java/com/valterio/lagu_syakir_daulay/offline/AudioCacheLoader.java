/*
 * Loads a saved cache map in the background. onHandleIntent reads the named file through read,
 * registers the result with AudioCacheService and sends a local broadcast whose action is
 * BROADCAST_PREFIX plus LOADED, FILE_NOT_FOUND or ERROR. read is static, so AudioCacheUpdater uses
 * it to parse a file without registering anything.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the AudioCacheMap of the file FILENAME in the app's files dir, registers it under that
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	static final String BROADCAST_PREFIX = "com.valterio.lagu_syakir_daulay.offline.AudioCacheLoader.broadcast.";
	static final String EXTRA_MERGE_AND_DELETE = "com.valterio.lagu_syakir_daulay.offline.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// Starts as ERROR, so a failed read or parse still broadcasts; only a completed
		// registerCache turns it into LOADED.
		String result = "ERROR";
		try {
			AudioCacheService.registerCache(fileName, read(this, fileName));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		// Echoed so the receiver can act on what the request asked for; it is false when the start
		// intent did not carry it.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 only at the end of the stream, so every chunk of up to 8192 bytes is
			// copied, whatever the file size.
			while((count = in.read(buffer)) >= 0) {
				bytes.write(buffer, 0, count);
			}
		}
		// The map is sized by AudioCacheService's default, so parsing a file with more items than
		// that already evicts some of them.
		return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.getDefaultCacheSize());
	}
}
