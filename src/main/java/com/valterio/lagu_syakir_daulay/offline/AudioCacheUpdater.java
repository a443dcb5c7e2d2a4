/*
 * Records a finished download in a cache file. onHandleIntent takes the cache file name, item key
 * and downloaded path from the intent, and uses the registered map or else one read from the file.
 * It marks the key downloaded and writes the file back through AudioCacheSaver.write. Reusing the
 * loader's and saver's static helpers keeps one file format.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valterio.lagu_syakir_daulay.R;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else the file), saves that file and broadcasts SAVED, or ERROR,
 * with the extras of the intent it got.
 */
public class AudioCacheUpdater extends IntentService
{
	static final String ACTION_SET_DOWNLOADED = "com.valterio.lagu_syakir_daulay.offline.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BROADCAST_PREFIX = "com.valterio.lagu_syakir_daulay.offline.AudioCacheUpdater.broadcast.";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.valterio.lagu_syakir_daulay.offline.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_KEY = "com.valterio.lagu_syakir_daulay.offline.extra.KEY";
	static final String EXTRA_PATH = "com.valterio.lagu_syakir_daulay.offline.extra.PATH";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Started with startForegroundService.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			// Any other action is dropped without a broadcast.
			return;
		}
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if(map == null) {
				// A map read here is not registered, so only the file sees the change.
				map = AudioCacheLoader.read(this, fileName);
			}
			// Only the last path segment is stored, because the map joins item names with its own
			// directory.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			// On a registered map this can reach its statusCallback.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
			result = "SAVED";
		} catch (IOException | JSONException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so receivers get the file name, key and path back.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
