/*
 * Plays cached tracks with a MediaPlayer. onStartCommand plays the requested url or stops, and
 * each completion goes through playNext to the next cached track of the playlist, stopping the
 * service when none is left. The static playlist is set from other components and read on
 * completion.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the cached file of the url it is started for, then the next tracks of its playlist that
 * are in the cache, and stops itself after the last.
 */
public class AudioService extends Service
{
	public static final String EXTRA_URL = "com.valterio.lagu_syakir_daulay.offline.AudioService.extra.URL";

	// The playlist played from; null means the PlaylistManager's current one.
	private static volatile Playlist playlist;

	MediaPlayer player;
	String url;

	static void notifyPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void notifyPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String startUrl = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
		if(startUrl == null || !play(startUrl)) {
			stop();
		}
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	private boolean play(String trackUrl)
	{
		AudioCacheMap cache = AudioCacheService.getCache(Audioplayer_1589009316_89c556bca5.CACHE_FILE_NAME);
		// Both the cache record and the file itself must exist; a false result makes the caller
		// stop or skip the track.
		if(cache == null || !cache.isCached(trackUrl) || !new File(cache.getPath(trackUrl)).exists()) {
			return false;
		}
		// The previous player is freed before a new one is made, so only one plays at a time.
		release();
		player = new MediaPlayer();
		try {
			player.setDataSource(cache.getPath(trackUrl));
			player.setOnCompletionListener(mediaPlayer -> playNext());
			player.prepare();
			player.start();
			url = trackUrl;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			release();
			return false;
		}
	}

	private void playNext()
	{
		Playlist current = playlist != null ? playlist : Audioplayer_1589009316_89c556bca5_PlaylistManager.getPlaylist();
		if(current != null) {
			boolean after = false;
			for(AudioItem item : current.tracks) {
				// The check runs before after is updated, so the finished track is not replayed.
				// With A, B, C and B uncached, finishing A skips B and plays C.
				if(after && play(item.url)) {
					return;
				}
				after |= item.url.equals(url);
			}
		}
		stop();
	}

	private void stop()
	{
		release();
		stopSelf();
	}

	private void release()
	{
		if(player != null) {
			player.release();
			player = null;
		}
		url = null;
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}
}
