/*
 * Saves a registered cache map as JSON in the background. onStartCommand puts the service in the
 * foreground before IntentService queues the intent. onHandleIntent then looks up the map by file
 * name and writes it through write, and a local broadcast of BROADCAST_PREFIX plus SAVED or ERROR
 * carries the file name back. notification is shared with AudioCacheUpdater, which uses the same
 * notification id.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.valterio.lagu_syakir_daulay.R;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file of the app's files dir and
 * broadcasts SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService
{
	static final String BROADCAST_PREFIX = "com.valterio.lagu_syakir_daulay.offline.AudioCacheSaver.broadcast.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService.
		startForeground(R.id.audio_cache_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	// The foreground notification of the services that AudioCacheService starts in the foreground.
	static Notification notification(Context context)
	{
		// Built on the channel id audio_cache with a system sync icon and no text.
		return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		// With no registered map nothing is written, and ERROR is sent.
		if(map != null) {
			try {
				write(this, fileName, map);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException
	{
		// MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			// Encoded as UTF-8 to match the decoding in AudioCacheLoader.read.
			out.write(map.toJson().getBytes("UTF-8"));
		}
	}
}
