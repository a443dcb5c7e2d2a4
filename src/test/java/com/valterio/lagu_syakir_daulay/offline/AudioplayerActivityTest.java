/*
 * Robolectric tests that drive the launcher activity end to end, with a real AudioCacheService
 * bound to it. Robolectric only records service starts, so each test waits for the start the
 * activity asked for and then runs it with TestSupport.start. startPlayer runs the playlist
 * manager starts, waits for three rows, and lays out the list. Tests then tap or long-press rows,
 * run the FileDownloader and AudioService starts that follow, and check what each one receives.
 * Order matters: a start must be recorded before it can be run, and rows exist only after the
 * layout pass.
 */
package com.valterio.lagu_syakir_daulay.offline;

import static com.valterio.lagu_syakir_daulay.offline.TestSupport.app;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.nextStarted;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.start;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.url;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valterio.lagu_syakir_daulay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Starts the launcher activity as Android does, with AudioCacheService bound to it:
 * mvn -B test -Dtest=AudioplayerActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
	/**
	 * The instance every bind receives; tests also use it directly to flag cache entries and look
	 * up their paths.
	 */
	private AudioCacheService cacheService;

	@Before
	public void setUp() throws Exception
	{
		// Runs before the service is built, so the service starts from an empty cache registry and
		// a fresh LocalBroadcastManager.
		TestSupport.reset();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		// Makes every bind to the AudioCacheService component return this service's binder, so the
		// activity and the test share one cache.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class), cacheService.onBind(null));
	}

	private static Intent waitForStart(Class<?> type)
	{
		// A one-element array lets the lambda pass the found intent out, since lambdas can only
		// capture effectively final locals.
		final Intent[] started = new Intent[1];
		// nextStarted drops starts of other classes while it searches, so a start of another class
		// recorded before this one is lost.
		waitFor(() -> (started[0] = nextStarted(type)) != null);
		return started[0];
	}

	private static void setServer(String server)
	{
		// commit writes synchronously, so the server is stored before the activity reads it.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(Audioplayer_1589009316_89c556bca5.KEY_SERVER, server).commit();
	}

	/** Starts the activity and runs the PlaylistManager for what it asks: LOAD, and EXPAND if nothing was saved. */
	private ActivityController<Audioplayer_1589009316_89c556bca5> startPlayer(boolean firstRun)
	{
		ActivityController<Audioplayer_1589009316_89c556bca5> controller = Robolectric.buildActivity(Audioplayer_1589009316_89c556bca5.class).setup();
		// The first recorded manager start is the LOAD request.
		start(Audioplayer_1589009316_89c556bca5_PlaylistManager.class, waitForStart(Audioplayer_1589009316_89c556bca5_PlaylistManager.class));
		if(firstRun) {
			// On a first run the load finds no saved file, and the activity asks for EXPAND, which
			// is a second start.
			start(Audioplayer_1589009316_89c556bca5_PlaylistManager.class, waitForStart(Audioplayer_1589009316_89c556bca5_PlaylistManager.class));
		}
		RecyclerView list = controller.get().findViewById(R.id.track_list);
		// Also waits for the manager to stop saving, so callers see the SAVED status and the file
		// on disk.
		waitFor(() -> list.getAdapter().getItemCount() == 3 && !Audioplayer_1589009316_89c556bca5_PlaylistManager.isSavingOrExpanding(app()));
		// Without this pass the RecyclerView binds no view holders and track() gets null. The
		// 960-pixel width also sets the column count checked in the settings test.
		list.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 960, 800);
		return controller;
	}

	private static View track(Audioplayer_1589009316_89c556bca5 activity, int position)
	{
		// Only rows bound inside the laid-out 960×800 area have a view holder.
		return ((RecyclerView) activity.findViewById(R.id.track_list)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static String title(Audioplayer_1589009316_89c556bca5 activity, int position)
	{
		return ((TextView) track(activity, position).findViewById(R.id.track_title)).getText().toString();
	}

	@Test
	public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt()
	{
		Audioplayer_1589009316_89c556bca5 first = startPlayer(true).get();
		assertEquals(LoadStatus.SAVED, Audioplayer_1589009316_89c556bca5_PlaylistManager.readStatus(app()));
		assertTrue(app().getFileStreamPath(Audioplayer_1589009316_89c556bca5.PLAYLIST_FILE_NAME).exists());
		assertEquals("Sample Song Three", title(first, 2));
		assertEquals("http://127.0.0.1:8000/sample-3.mp3", Audioplayer_1589009316_89c556bca5_PlaylistManager.getPlaylist().tracks.get(2).url);

		// Clearing the in-memory playlist makes the second start read it from the saved file.
		Audioplayer_1589009316_89c556bca5_PlaylistManager.setPlaylist(null);
		Audioplayer_1589009316_89c556bca5 second = startPlayer(false).get();
		// FRESH shows the saved file was used, and the null start below shows no EXPAND was
		// requested.
		assertEquals(LoadStatus.FRESH, Audioplayer_1589009316_89c556bca5_PlaylistManager.readStatus(app()));
		assertEquals("Sample Song Three", title(second, 2));
		assertNull(nextStarted(Audioplayer_1589009316_89c556bca5_PlaylistManager.class));
	}

	@Test
	public void aTapDownloadsAndPlaysATrackAndALongPressShowsItsInfo() throws Exception
	{
		// Every path returns sample-1's bytes, so any track downloads that file.
		HttpServer server = TestSupport.serve(Files.readAllBytes(Paths.get("stubs/songs/sample-1.mp3")), "audio/mpeg");
		try {
			// The base URL ends in a slash, and track URLs are this base plus the file name.
			setServer(url(server, ""));
			Audioplayer_1589009316_89c556bca5 activity = startPlayer(true).get();
			String song = url(server, "sample-1.mp3");
			track(activity, 0).performClick();
			start(FileDownloader.class, waitForStart(FileDownloader.class));
			Intent play = waitForStart(AudioService.class);
			// The shadow player can only prepare a data source with registered media info, so it
			// is added at the downloaded file's cache path before AudioService starts.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cacheService.getItemPath(song)), new ShadowMediaPlayer.MediaInfo(1000, 0));
			AudioService audioService = start(AudioService.class, play);
			assertEquals(song, audioService.url);
			assertTrue(audioService.player.isPlaying());
			// Cached now: a tap plays it at once (ALREADY_IN_CACHE), with no lookup or download.
			track(activity, 0).performClick();
			// The second tap goes straight to AudioService with the same URL.
			assertEquals(song, waitForStart(AudioService.class).getStringExtra(AudioService.EXTRA_URL));
			assertNull(nextStarted(FileDownloader.class));

			track(activity, 0).performLongClick();
			// infoReady is polled because the info is read off the main thread; the dialog is
			// shown once it turns true.
			waitFor(() -> activity.infoReady);
			// Track one's file supplies title, artist, album and year, and the URL comes last.
			assertEquals("Title: Sample Song One\nArtist: Syakir Daulay\nAlbum: Sample Album\nYear: 2020\nURL: " + song,
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			track(activity, 1).performLongClick();
			waitFor(() -> activity.infoReady);
			// Track two was never downloaded, so its message has only the title and the URL.
			assertEquals("Title: Sample Song Two\nURL: " + url(server, "sample-2.mp3"),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

			// A cached track whose path can't be read as a file.
			String unreadable = url(server, "sample-3.mp3");
			// Flagged as downloaded but pointed at a directory, so reading it fails and a toast
			// appears instead of a dialog.
			cacheService.setItemFlag(unreadable, true);
			AudioCacheService.getCache(Audioplayer_1589009316_89c556bca5.CACHE_FILE_NAME).setFileName(unreadable, "folder");
			new File(cacheService.getItemPath(unreadable)).mkdirs();
			track(activity, 2).performLongClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopping with no delay frees the port even when an assertion failed.
			server.stop(0);
		}
	}

	@Test
	public void aTapOnAnUnreachableServerKeepsTheArtistAndDownloadsNothing() throws Exception
	{
		HttpServer closed = TestSupport.serve(new byte[0], "audio/mpeg");
		// Starting and then stopping a server yields a port that nothing listens on.
		closed.stop(0);
		setServer(url(closed, ""));
		Audioplayer_1589009316_89c556bca5 activity = startPlayer(true).get();
		track(activity, 1).performClick();
		// pendingArtist is set even though the lookup fails.
		waitFor(() -> activity.pendingArtist != null);
		assertEquals("Syakir Daulay", activity.pendingArtist);
		assertNull(nextStarted(FileDownloader.class));
	}

	@Test
	public void theSettingsCheckboxSwitchesBetweenTheMinimumAndTheAdaptiveColumns()
	{
		ActivityController<Audioplayer_1589009316_89c556bca5> controller = startPlayer(true);
		// Menu item 1 starts SettingsActivity. Robolectric only records that start, so the
		// activity is built by hand from the recorded intent.
		shadowOf(controller.get()).clickMenuItem(1);
		Intent settingsIntent = shadowOf(app()).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		CustomCheckboxPreference adaptive = (CustomCheckboxPreference) ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).findPreference(ScreenMetrics.KEY_ADAPTIVE_COLUMNS);
		int[] columns = new int[2];
		for(int i = 0; i < 2; i++) {
			// Each click toggles the checkbox. The pause and resume make the activity read the
			// setting again and set the span count.
			adaptive.performClick();
			controller.pause().resume();
			columns[i] = controller.get().layoutManager.getSpanCount();
		}
		// 960 pixels against a reference width of 320: columns of 160 pixels.
		assertEquals("[2, 6]", Arrays.toString(columns));
		// Attached again, the list keeps the count worked out from the minimum.
		RecyclerView list = controller.get().findViewById(R.id.track_list);
		ViewGroup parent = (ViewGroup) list.getParent();
		// Removing and re-adding the list runs its detach and attach paths, and the span count
		// must survive them.
		parent.removeView(list);
		parent.addView(list);
		assertEquals(6, controller.get().layoutManager.getSpanCount());
	}

	@Test
	public void audioServiceGoesOnWithTheNextCachedTrackAndStopsAfterTheLast() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("songs", "Songs");
		builder.servers = "http://127.0.0.1:8000/";
		// Three tracks with no titles, descriptions or types. Only the first and third are cached
		// below.
		builder.addTracks(new String[] { "1.mp3", "2.mp3", "3.mp3" }, new String[3], new String[3], new String[3]);
		Playlist playlist = builder.build();
		// AudioService finds the next track through this static playlist; without it there is
		// nothing to continue to.
		AudioService.notifyPlaylistLoaded(playlist);
		TestSupport.cacheForPlayer(playlist.tracks.get(0).url, playlist.tracks.get(2).url);

		AudioService service = start(AudioService.class, new Intent().putExtra(AudioService.EXTRA_URL, playlist.tracks.get(0).url));
		// Ending track 0 skips uncached track 1 and plays track 2.
		shadowOf(service.player).invokeCompletionListener();
		assertEquals(playlist.tracks.get(2).url, service.url);
		assertTrue(service.player.isPlaying());
		// After the last cached track the service releases the player, clears the field and stops
		// itself.
		shadowOf(service.player).invokeCompletionListener();
		assertNull(service.player);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
