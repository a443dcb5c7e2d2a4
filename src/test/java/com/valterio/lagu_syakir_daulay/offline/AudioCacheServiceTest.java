/*
 * Robolectric tests drive AudioCacheService against local HTTP servers. The service asks for
 * starts of FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater; the tests
 * take those queued starts through TestSupport, run them by hand and wait for the local broadcasts
 * recorded in received. Each test then checks the cache state the service reports, the files on
 * disk and which service it asks to start next. setUp resets TestSupport, records the service
 * broadcasts and selects cache.json; tearDown stops every server a test started.
 */
package com.valterio.lagu_syakir_daulay.offline;

import static com.valterio.lagu_syakir_daulay.offline.TestSupport.app;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.last;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.nextStarted;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.record;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.start;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.url;
import static com.valterio.lagu_syakir_daulay.offline.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.valterio.lagu_syakir_daulay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Filled in setUp from Random seed 1, so every run serves the same 3000 bytes and files can be
	 * compared byte for byte.
	 */
	private final byte[] audio = new byte[3000];
	private final List<HttpServer> servers = new ArrayList<>();
	private List<Intent> received;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.reset();
		new Random(1).nextBytes(audio);
		received = record(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
				AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
				AudioCacheService.BROADCAST_LOADED);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		service.selectFile("cache.json");
	}

	@After
	public void tearDown()
	{
		for(HttpServer server : servers) {
			server.stop(0);
		}
	}

	private String serve(byte[] body, String type, String path) throws Exception
	{
		// Each call starts its own server, so two urls with the same path still come from
		// different addresses.
		HttpServer server = TestSupport.serve(body, type);
		servers.add(server);
		return url(server, path);
	}

	/** Runs the next start of that service that AudioCacheService asked for, and waits for its answer. */
	private void runNext(Class<? extends android.app.Service> type, String answer)
	{
		// The count is taken before the start so an earlier answer of the same kind cannot satisfy
		// the wait.
		int count = count(answer);
		start(type, nextStarted(type));
		waitFor(() -> count(answer) > count);
	}

	private int count(String action)
	{
		int count = 0;
		for(Intent intent : received) {
			count += intent.getAction().equals(action) ? 1 : 0;
		}
		return count;
	}

	private Intent command(String action, String url)
	{
		return new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
	}

	@Test
	public void downloadsTwoUrlsThenFindsOneInTheCacheAndDeletesIt() throws Exception
	{
		// Both files are named song.mp3, so the second download needs another local name,
		// song-1.mp3 as checked below.
		String first = serve(audio, "audio/mpeg", "one/song.mp3");
		String second = serve(audio, "audio/mpeg", "two/song.mp3");
		// One download arrives as an ACTION_DOWNLOAD command and the other through startDownload
		// with an autoplay PendingIntent aimed at AudioService.
		controller.withIntent(command(AudioCacheService.ACTION_DOWNLOAD, first)).startCommand(0, 2);
		PendingIntent autoplay = PendingIntent.getService(app(), 0,
				new Intent(app(), AudioService.class).putExtra(AudioService.EXTRA_URL, second), 0);
		assertTrue(service.startDownload(second, false, true, autoplay));

		runNext(FileDownloader.class, AudioCacheService.BROADCAST_DOWNLOADED);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		// The download notification's progress maximum equals the 3000 bytes served.
		assertEquals(audio.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		runNext(FileDownloader.class, AudioCacheService.BROADCAST_DOWNLOADED);

		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		assertEquals(new File(music, "lagu_syakir_daulay/song.mp3").getPath(), service.getItemPath(first));
		assertEquals(new File(music, "lagu_syakir_daulay/song-1.mp3").getPath(), service.getItemPath(second));
		assertArrayEquals(audio, Files.readAllBytes(new File(service.getItemPath(second)).toPath()));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(first).status);
		assertTrue(service.isFileCached(second));
		// When the second download finishes, its autoplay intent has started AudioService with
		// that url.
		assertEquals(second, nextStarted(AudioService.class).getStringExtra(AudioService.EXTRA_URL));

		// A repeat request for a cached url answers ALREADY_IN_CACHE without queueing
		// FileDownloader and clears the download notification.
		controller.withIntent(command(AudioCacheService.ACTION_DOWNLOAD, first)).startCommand(0, 3);
		waitFor(() -> last(received, AudioCacheService.BROADCAST_ALREADY_IN_CACHE) != null);
		assertNull(nextStarted(FileDownloader.class));
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		String path = service.getItemPath(first);
		// Deleting removes the file and returns the item to READY rather than removing it.
		controller.withIntent(command(AudioCacheService.ACTION_DELETE, first)).startCommand(0, 4);
		waitFor(() -> last(received, AudioCacheService.BROADCAST_DELETED) != null);
		assertFalse(new File(path).exists());
		assertFalse(service.isFileCached(first));
		assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(first).status);
	}

	@Test
	public void anHtmlAnswerFailsAndACancelledDownloadLeavesNoFile() throws Exception
	{
		// The path ends in .mp3 but the type is HTML; the test expects the download to end in
		// ERROR, with the item in ERROR and no file left.
		String page = serve("<html></html>".getBytes(), "text/html; charset=utf-8", "song.mp3");
		service.download(page);
		runNext(FileDownloader.class, AudioCacheService.BROADCAST_ERROR);
		assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
		assertFalse(new File(service.getItemPath(page)).exists());

		// The server sends half of the file, then waits until the cancel has been taken.
		final CountDownLatch cancelled = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servers.add(slow);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, audio.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(audio, 0, 1500);
				out.flush();
				cancelled.await(10, TimeUnit.SECONDS);
				out.write(audio, 1500, 1500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		slow.start();
		String song = url(slow, "slow.mp3");
		service.download(song);
		// Built once so the cancel later reaches the same FileDownloader instance whose
		// cancelTimes the running download checks.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class)).create().startCommand(0, 1);
		// DOWNLOADING means the headers were accepted and the first half is being read.
		waitFor(() -> service.getCacheItem(song).status == CacheItem.CacheStatus.DOWNLOADING);
		service.cancelDownload(song);
		// The cancel intent AudioCacheService queued goes through onStartCommand of that instance,
		// which records the cancel time.
		downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, 2);
		// The remaining bytes are sent only after the cancel was recorded, so the check after the
		// next read ends the download.
		cancelled.countDown();
		waitFor(() -> service.getCacheItem(song).status == CacheItem.CacheStatus.CANCELLED);
		assertFalse(new File(service.getItemPath(song)).exists());
		// Neither the target nor its temp file may remain.
		assertFalse(new File(service.getItemTempPath(song)).exists());
	}

	@Test
	public void savesLoadsSelectsAndMergesCacheFiles() throws Exception
	{
		// The load asked for by selectFile in setUp finds no cache.json, and the test expects
		// ERROR.
		runNext(AudioCacheLoader.class, AudioCacheService.BROADCAST_ERROR);
		service.setItemFlag("http://a/1.mp3", true);
		service.setItemStatus("http://a/1.mp3", CacheItem.CacheStatus.DOWNLOADED);
		controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 2);
		runNext(AudioCacheSaver.class, AudioCacheService.BROADCAST_SAVED);
		// Nothing changed since the last save, so EXTRA_ONLY_IF_CHANGED leads to no
		// AudioCacheSaver start.
		controller.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true)).startCommand(0, 3);
		assertNull(nextStarted(AudioCacheSaver.class));

		TestSupport.reset();
		received = record(AudioCacheService.BROADCAST_LOADED);
		// A second service instance reads the file the first one saved.
		AudioCacheService loaded = Robolectric.buildService(AudioCacheService.class).create().get();
		// An entry set before loading survives the load: afterwards both the saved url and this
		// one report cached.
		loaded.setItemFlag("http://d/4.mp3", true);
		loaded.selectFile("cache.json");
		runNext(AudioCacheLoader.class, AudioCacheService.BROADCAST_LOADED);
		assertTrue(loaded.isFileCached("http://a/1.mp3"));
		assertTrue(loaded.isFileCached("http://d/4.mp3"));

		loaded.selectFile("other.json");
		// Switching files makes the service save the current one, cache.json, first.
		assertEquals("cache.json", nextStarted(AudioCacheSaver.class).getStringExtra(AudioCacheService.EXTRA_FILENAME));

		// Capacity 10 and no delete listener; it holds one downloaded url to merge in.
		AudioCacheMap merged = new AudioCacheMap(10, null);
		merged.setDownloaded("http://b/2.mp3", true);
		AudioCacheSaver.write(app(), "merged.json", merged);
		// Discards a pending AudioCacheLoader start so the next one taken is the merge load.
		nextStarted(AudioCacheLoader.class);
		loaded.setItemFlag("http://c/3.mp3", true);
		loaded.loadAndMerge("merged.json");
		runNext(AudioCacheLoader.class, AudioCacheService.BROADCAST_LOADED);
		assertTrue(loaded.isFileCached("http://b/2.mp3"));
		assertTrue(loaded.isFileCached("http://c/3.mp3"));
		// The merged file is deleted after the merge, so a second loadAndMerge of it starts no
		// loader.
		waitFor(() -> !app().getFileStreamPath("merged.json").exists());
		loaded.loadAndMerge("merged.json");
		assertNull(nextStarted(AudioCacheLoader.class));
	}

	@Test
	public void aDownloadQueuedForAnotherCacheFileIsWrittenToThatFile() throws Exception
	{
		String song = serve(audio, "audio/mpeg", "song.mp3");
		service.download(song);
		// The download was queued while cache.json was selected; switching files before it runs
		// tests where its result goes.
		service.selectFile("other.json");
		start(FileDownloader.class, nextStarted(FileDownloader.class));
		// The path comes from the cache for cache.json, the file selected when the download was
		// queued.
		waitFor(() -> new File(AudioCacheService.getCache("cache.json").getPath(song)).exists());
		runNext(AudioCacheUpdater.class, AudioCacheService.BROADCAST_DOWNLOADED);
		AudioCacheMap written = AudioCacheLoader.read(app(), "cache.json");
		assertTrue(written.isCached(song));
		assertTrue(new File(written.getPath(song)).exists());
		// The service now shows other.json, which does not list the song.
		assertFalse(service.isFileCached(song));
	}

	@Test
	public void aFullMapDropsItsLeastRecentlyUsedItemAndItsFile() throws Exception
	{
		final List<String> deleted = new ArrayList<>();
		// Capacity 2; the listener records each evicted url together with whether its file was
		// deleted.
		AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
		File directory = new File(map.getDirectory());
		directory.mkdirs();
		for(String name : new String[] { "1.mp3", "2.mp3", "3.mp3" }) {
			Files.write(new File(directory, name).toPath(), audio);
		}
		map.setFileName("http://a/1.mp3", "1.mp3");
		map.setFileName("http://a/2.mp3", "2.mp3");
		// Reading 1.mp3 makes it the most recently used, so adding a third item evicts 2.mp3 and
		// deletes its file.
		map.getItem("http://a/1.mp3");
		map.setFileName("http://a/3.mp3", "3.mp3");
		assertEquals("[http://a/2.mp3 true]", deleted.toString());
		assertFalse(new File(directory, "2.mp3").exists());
		assertTrue(map.contains("http://a/1.mp3"));
		assertNotNull(map.getPath("http://a/3.mp3"));
	}
}
