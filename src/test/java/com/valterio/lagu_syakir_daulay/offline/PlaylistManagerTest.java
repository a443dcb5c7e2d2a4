/*
 * Tests both playlist manager services through the intents they accept and the local broadcasts
 * they send. setUp clears static state and records every broadcast action of
 * Audioplayer_1589009316_89c556bca5_PlaylistManager. Each start builds a new service instance, so
 * between starts only the static playlist and the saved files carry over. The tests clear the
 * static playlist to force a read from disk. Failures are told apart by broadcast action and by
 * the STATUS extra.
 */
package com.valterio.lagu_syakir_daulay.offline;

import static com.valterio.lagu_syakir_daulay.offline.TestSupport.app;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.last;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.record;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.start;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valterio.lagu_syakir_daulay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions are built from the manager's own prefix, but extra keys are written out in full, so
	 * a change to the manager's key names fails these tests.
	 */
	private static final String PREFIX = Audioplayer_1589009316_89c556bca5_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.sampledev.lagu_syakir_daulay.offline.PlaylistManager.extra.";
	private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = PREFIX + "broadcast.ERROR";

	private List<Intent> received;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		// Registered after reset, so it goes into the fresh LocalBroadcastManager.
		received = record(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
	}

	private static Playlist emptyPlaylist(String servers)
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("songs", "Songs");
		// The base that expanding puts in front of each file name; test one expects base +
		// "sample-2.mp3".
		builder.servers = servers;
		return builder.build();
	}

	private static Intent expandIntent(String filename)
	{
		// The trailing true asks for a save after expanding, which is why SAVED follows EXPANDED.
		return Audioplayer_1589009316_89c556bca5_PlaylistManager.createExpandIntent(app(), filename, R.array.playlist_files,
				R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, true);
	}

	/** Runs the intent on a new manager and waits for its next broadcast. */
	private Intent run(Intent intent)
	{
		// The count is taken before the start, so a broadcast sent during start() is still seen.
		// The newest broadcast is returned, which assumes one broadcast per intent.
		int count = received.size();
		start(Audioplayer_1589009316_89c556bca5_PlaylistManager.class, intent);
		waitFor(() -> received.size() > count);
		return received.get(received.size() - 1);
	}

	@Test
	public void expandSavesAndLoadInANewServiceGivesTheTracks()
	{
		Audioplayer_1589009316_89c556bca5_PlaylistManager.setPlaylist(emptyPlaylist("http://127.0.0.1:8000/songs/"));
		start(Audioplayer_1589009316_89c556bca5_PlaylistManager.class, expandIntent("list.json"));
		waitFor(() -> last(received, SAVED) != null);
		// EXPANDED arrives before SAVED.
		assertEquals(EXPANDED, received.get(0).getAction());
		assertEquals("list.json", last(received, SAVED).getStringExtra(EXTRA + "FILENAME"));
		assertFalse(Audioplayer_1589009316_89c556bca5_PlaylistManager.isSavingOrExpanding(app()));

		Audioplayer_1589009316_89c556bca5_PlaylistManager.setPlaylist(null);
		// The playlist is now null in memory, so this load must read list.json from disk.
		Intent loaded = run(Audioplayer_1589009316_89c556bca5_PlaylistManager.createLoadIntent(app(), "list.json"));
		assertEquals(LOADED, loaded.getAction());
		assertEquals("list.json", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("songs", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Audioplayer_1589009316_89c556bca5_PlaylistManager.getPlaylist();
		assertEquals(3, playlist.tracks.size());
		assertEquals("http://127.0.0.1:8000/songs/sample-2.mp3", playlist.tracks.get(1).url);
		assertEquals("Sample Song Two", playlist.tracks.get(1).title);
		assertEquals("Syakir Daulay", playlist.tracks.get(1).description);
	}

	@Test
	public void failuresAreBroadcastWithTheirStatus() throws Exception
	{
		Intent notFound = run(Audioplayer_1589009316_89c556bca5_PlaylistManager.createLoadIntent(app(), "missing.json"));
		assertEquals(NOT_LOADED, notFound.getAction());
		assertEquals("NOT_FOUND", notFound.getStringExtra(EXTRA + "STATUS"));
		// A file that exists but is not JSON gives NOT_LOADED with ERROR_LOADING, not NOT_FOUND.
		Files.write(app().getFileStreamPath("bad.json").toPath(), "not json".getBytes());
		Intent unreadable = run(Audioplayer_1589009316_89c556bca5_PlaylistManager.createLoadIntent(app(), "bad.json"));
		assertEquals(NOT_LOADED, unreadable.getAction());
		assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));

		Audioplayer_1589009316_89c556bca5_PlaylistManager.setPlaylist(emptyPlaylist(null));
		// An empty playlist with no servers can still be saved.
		assertEquals(SAVED, run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "old.json")).getAction());
		// The file is at least 5 ms old at load time, which exceeds the 1 ms maximum age and gives
		// STALE.
		Thread.sleep(5);
		Intent stale = run(Audioplayer_1589009316_89c556bca5_PlaylistManager.createLoadIntent(app(), "old.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// An empty file name gives the ERROR action, not NOT_LOADED.
		Intent noName = run(Audioplayer_1589009316_89c556bca5_PlaylistManager.createLoadIntent(app(), ""));
		assertEquals(ERROR, noName.getAction());
		assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));

		Audioplayer_1589009316_89c556bca5_PlaylistManager.setPlaylist(null);
		// With no playlist in memory, expanding and saving both fail with their own statuses.
		assertEquals("ERROR_EXPANDING", run(expandIntent("list.json")).getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_SAVING", run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", "x.json")).getStringExtra(EXTRA + "STATUS"));

		ServiceController<Audioplayer_1589009316_89c556bca5_PlaylistManager> manager =
				Robolectric.buildService(Audioplayer_1589009316_89c556bca5_PlaylistManager.class, new Intent(PREFIX + "action.CANCEL")).create();
		// CANCEL and the following load reach the same instance, with start ids 1 and 2.
		manager.startCommand(0, 1);
		// Counted after the cancel, so only the load's broadcast ends the wait.
		int count = received.size();
		manager.withIntent(Audioplayer_1589009316_89c556bca5_PlaylistManager.createLoadIntent(app(), "old.json")).startCommand(0, 2);
		waitFor(() -> received.size() > count);
		assertEquals("CANCELLED_LOADING", last(received, ERROR).getStringExtra(EXTRA + "STATUS"));
		// The status is also stored, so readStatus reports it later.
		assertEquals(LoadStatus.CANCELLED_LOADING, Audioplayer_1589009316_89c556bca5_PlaylistManager.readStatus(manager.get()));
	}

	@Test
	public void theOtherManagerExpandsSavesAndLoadsThroughItsOwnActions() throws Exception
	{
		// The second manager has its own action prefix, its own extra-key prefix and its own
		// static playlist accessors.
		String prefix = Audioplayer_1589009315_9c5dd3e251_PlaylistManager.getActionPrefix();
		String extra = "com.example.lagu_syakir_daulay.offline.PlaylistManager.extra.";
		List<Intent> other = record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
		Audioplayer_1589009315_9c5dd3e251_PlaylistManager.setCurrentPlaylist(emptyPlaylist(null));
		start(Audioplayer_1589009315_9c5dd3e251_PlaylistManager.class, new Intent(prefix + "action.EXPAND")
				.putExtra(extra + "FILENAME", "other.json").putExtra(extra + "SAVE_AFTER_EXPANDING", true)
				.putExtra(extra + "FILES_RES_ID", R.array.playlist_files).putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions).putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_types));
		// Exactly two broadcasts, because SAVE_AFTER_EXPANDING is true.
		waitFor(() -> other.size() == 2);
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", other.get(0).getAction());
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", other.get(1).getAction());
		// AudioService goes on with the next track of the expanded playlist.
		TestSupport.cacheForPlayer("sample-1.mp3", "sample-2.mp3");
		AudioService player = start(AudioService.class, new Intent().putExtra(AudioService.EXTRA_URL, "sample-1.mp3"));
		shadowOf(player.player).invokeCompletionListener();
		assertEquals("sample-2.mp3", player.url);

		Audioplayer_1589009315_9c5dd3e251_PlaylistManager.setCurrentPlaylist(null);
		start(Audioplayer_1589009315_9c5dd3e251_PlaylistManager.class, Audioplayer_1589009315_9c5dd3e251_PlaylistManager.createLoadIntent(app(), "other.json"));
		waitFor(() -> other.size() == 3);
		assertEquals("songs", other.get(2).getStringExtra(extra + "PLAYLIST_ID"));
		assertEquals("sample-3.mp3", Audioplayer_1589009315_9c5dd3e251_PlaylistManager.getCurrentPlaylist().tracks.get(2).url);
		// The second manager's run sent nothing on the first manager's ERROR action.
		assertNull(last(received, ERROR));
	}
}
