/*
 * Static helpers for the Robolectric tests. Robolectric records service starts without running
 * them, so tests take each one with nextStarted and run it with start. waitFor idles the main
 * looper between polls, letting work from background threads post its results. reset clears
 * leftover singletons by reflection, and record collects local broadcasts into a list that grows
 * as the looper runs. serve and url provide a local HTTP server, and cacheForPlayer prepares cache
 * entries the shadow media player can play.
 */
package com.valterio.lagu_syakir_daulay.offline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Helpers shared by the tests: services run as Android runs them, broadcasts, a local server. */
final class TestSupport
{
	private TestSupport()
	{
	}

	static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Drops the static state an earlier test left: its broadcast receivers and cache maps. */
	static void reset() throws Exception
	{
		// The static LocalBroadcastManager instance holds every receiver registered so far.
		// Clearing it drops earlier tests' receivers, and the next getInstance creates a new
		// manager.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		setStatic(AudioCacheService.class, "cacheRegistry", null);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		// The names must match the declared fields exactly; otherwise NoSuchFieldException fails
		// the test.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// A null target is accepted because the field is static.
		field.set(null, value);
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while(true) {
			// Runs posted main-thread tasks, such as broadcasts and callbacks, before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if(condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a condition that holds at the deadline still passes.
			if(System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// The pause gives background threads time to progress; an interrupt becomes a test
				// failure.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Creates the service and starts it with the intent, as Android does. */
	static <T extends Service> T start(Class<T> type, Intent intent)
	{
		// Flags 0 and start id 1, as for a single start.
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** The next service start that the app asked for, of that class. */
	static Intent nextStarted(Class<?> type)
	{
		Intent intent;
		do {
			// Each call takes the start off the shadow's queue. Starts of other classes skipped
			// here are gone, and the loop ends with null once the queue is empty.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while(intent != null && !intent.getComponent().getClassName().equals(type.getName()));
		return intent;
	}

	/** Records the local broadcasts of the given actions, in order. */
	static List<Intent> record(String... actions)
	{
		// Filled by the receiver on the main looper, so callers see new entries only after waitFor
		// idles it.
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for(String action : actions) {
			filter.addAction(action);
		}
		// An intent's categories must all be in the filter to match, so this lets intents that
		// carry CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static Intent last(List<Intent> received, String action)
	{
		// Searches from the end, so the most recent match is returned, or null if there is none.
		for(int i = received.size() - 1; i >= 0; i--) {
			if(received.get(i).getAction().equals(action)) {
				return received.get(i);
			}
		}
		return null;
	}

	/** An HTTP server on 127.0.0.1 that answers every path with the body and type given. */
	static HttpServer serve(final byte[] body, final String type) throws Exception
	{
		// Port 0 lets the system pick a free port; url reads it back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			// A length of -1 sends no body for HEAD; GET gets the exact length.
			exchange.sendResponseHeaders(200, head ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if(!head) {
					out.write(body);
				}
			}
		});
		server.start();
		return server;
	}

	/** Registers the player's cache map, with a playable one-byte file for each url. */
	static AudioCacheMap cacheForPlayer(String... urls) throws Exception
	{
		AudioCacheMap cache = new AudioCacheMap(10, null);
		// Registered under the player's cache file name, which is the name the app's services look
		// up.
		AudioCacheService.registerCache(Audioplayer_1589009316_89c556bca5.CACHE_FILE_NAME, cache);
		new File(cache.getDirectory()).mkdirs();
		for(int i = 0; i < urls.length; i++) {
			// Files are named by position, for example urls ("a", "b") become 0.mp3 and 1.mp3.
			cache.setFileName(urls[i], i + ".mp3");
			cache.setDownloaded(urls[i], true);
			// A one-byte file makes the path exist. The registered media info, with a duration of
			// 1000, lets the shadow player prepare it.
			Files.write(new File(cache.getPath(urls[i])).toPath(), new byte[1]);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(urls[i])), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		return cache;
	}

	static String url(HttpServer server, String path)
	{
		// The path has no leading slash, so url(server, "") gives the base URL with a trailing
		// slash.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}
}
