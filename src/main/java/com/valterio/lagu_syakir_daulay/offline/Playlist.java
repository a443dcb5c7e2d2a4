/*
 * Holds a playlist's metadata and tracks, and the two ways one is made. PlaylistBuilder turns
 * parallel resource arrays into AudioItems whose urls are resolved against servers; PlaylistFile
 * turns a Playlist into JSON, writes it with a save timestamp, reads it back and rebuilds the
 * Playlist with createPlaylist without resolving the urls again. Both helpers keep a state that
 * can become CANCELLED from another thread; their setState refuses to leave it, so a running loop
 * sees it and stops, and later steps return early.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its description and its tracks. Built by PlaylistBuilder, kept in the app's files by
 * PlaylistFile.
 */
public class Playlist
{
	public final String id;
	public final String name;
	public String title;
	public String videos;
	// The base url the tracks' file names are resolved against.
	public String servers;
	public String image;
	public String description;
	public String category;
	public String author;
	public String version;
	public final List<AudioItem> tracks;

	Playlist(String id, String name, List<AudioItem> tracks)
	{
		this.id = id;
		this.name = name;
		// A read-only view over the list passed in; build and createPlaylist each pass a fresh
		// list and keep no other reference to it.
		this.tracks = Collections.unmodifiableList(tracks);
	}

	/**
	 * Builds a playlist from the string arrays of the resources. cancel() may be called from another
	 * thread; build() then gives null.
	 */
	public static class PlaylistBuilder
	{
		private enum State { IDLE, PARSING, BUILDING, CANCELLED }

		private final String id;
		private final String name;
		public String title;
		public String videos;
		public String servers;
		public String image;
		public String description;
		public String category;
		public String author;
		public String version;
		/**
		 * Each entry holds file name, title, description and type at indexes 0 to 3, the order
		 * build reads them in.
		 */
		private final List<String[]> tracks = new ArrayList<>();
		/**
		 * volatile so a cancel from another thread is seen by the loops in addTracks and build.
		 */
		private volatile State state = State.IDLE;

		public PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * One track from each index of the arrays: file name, title, description and type.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Once cancelled nothing is added, and the builder is still returned so chained calls
			// keep working.
			if(!setState(State.PARSING)) {
				return this;
			}
			// Indexes follow files, so titles, descriptions and types need at least as many
			// entries or an ArrayIndexOutOfBoundsException follows.
			for(int i = 0; i < files.length && state != State.CANCELLED; i++) {
				tracks.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
			}
			// Back to IDLE so build or another addTracks can run; after a cancel this changes
			// nothing.
			setState(State.IDLE);
			return this;
		}

		public Playlist build()
		{
			if(!setState(State.BUILDING)) {
				return null;
			}
			List<AudioItem> items = new ArrayList<>();
			for(String[] track : tracks) {
				if(state == State.CANCELLED) {
					return null;
				}
				String url = servers != null && servers.length() > 0 ? URI.create(servers).resolve(track[0]).toString() : track[0];
				items.add(new AudioItem(url, track[1], track[2], track[3]));
			}
			Playlist playlist = new Playlist(id, name, items);
			playlist.title = title;
			playlist.videos = videos;
			playlist.servers = servers;
			playlist.image = image;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.version = version;
			// A cancel that lands after the loop still discards the finished playlist.
			return setState(State.IDLE) ? playlist : null;
		}

		// A cancel is never overwritten.
		private synchronized boolean setState(State newState)
		{
			if(state == State.CANCELLED) {
				return false;
			}
			state = newState;
			return true;
		}

		public synchronized void cancel()
		{
			state = State.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean isParsing()
		{
			return state == State.PARSING;
		}

		public boolean isBuilding()
		{
			return state == State.BUILDING;
		}
	}

	/**
	 * A playlist kept as JSON in the app's files, with the time it was saved.
	 */
	public static class PlaylistFile
	{
		/**
		 * DONE and FAILED describe the last load or save; CANCELLED can only come from outside
		 * through the public field, and setState never leaves it.
		 */
		public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile State state = State.IDLE;
		/**
		 * Milliseconds since the epoch of the last save, set by save and by a load whose content
		 * parsed.
		 */
		public long timestamp;
		/**
		 * Null after the no-argument constructor until a load succeeds; save and createPlaylist
		 * read it.
		 */
		private JSONObject json;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			// With org.json a null value removes the key, so fields left null are absent from the
			// file and come back as null through optString with a null fallback.
			try {
				json = new JSONObject();
				json.put("id", playlist.id);
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("videos", playlist.videos);
				json.put("servers", playlist.servers);
				json.put("image", playlist.image);
				json.put("description", playlist.description);
				json.put("category", playlist.category);
				json.put("author", playlist.author);
				json.put("version", playlist.version);
				JSONArray tracks = new JSONArray();
				for(AudioItem item : playlist.tracks) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("type", item.type));
				}
				json.put("tracks", tracks);
			} catch (JSONException e) {
				// JSON errors become an unchecked IllegalArgumentException, so the constructor
				// declares no checked exception.
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException; content that doesn't parse
		 * leaves hasFailed() true; a cancel leaves the state CANCELLED.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if(!setState(State.LOADING)) {
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) >= 0) {
					// A cancel between reads returns without parsing; timestamp and json keep
					// their earlier values.
					if(state == State.CANCELLED) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
			} catch (IOException e) {
				// Read failures, a missing file among them, mark FAILED and go on to the caller.
				setState(State.FAILED);
				throw e;
			}
			try {
				JSONObject loaded = new JSONObject(bytes.toString("UTF-8"));
				// A file without a numeric timestamp counts as unparseable; json is replaced only
				// after this succeeds.
				timestamp = loaded.getLong("timestamp");
				json = loaded;
				setState(State.DONE);
			} catch (JSONException e) {
				setState(State.FAILED);
			}
		}

		public void save(Context context, String filename) throws IOException
		{
			if(!setState(State.SAVING)) {
				return;
			}
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// The timestamp is written into the same json object, so it is kept in memory as
				// well as in the file.
				timestamp = System.currentTimeMillis();
				json.put("timestamp", timestamp);
				out.write(json.toString().getBytes("UTF-8"));
				setState(State.DONE);
			} catch (IOException | JSONException e) {
				setState(State.FAILED);
				// JSON and I/O failures both reach the caller as IOException, with the cause
				// wrapped.
				throw new IOException(e);
			}
		}

		/**
		 * The playlist that was loaded; the tracks keep the urls they were saved with.
		 */
		public Playlist createPlaylist(Context context)
		{
			try {
				List<AudioItem> items = new ArrayList<>();
				JSONArray tracks = json.getJSONArray("tracks");
				for(int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// Missing title, description or type come back as "" rather than null, since
					// optString without a fallback gives "".
					items.add(new AudioItem(track.getString("url"), track.optString("title"),
							track.optString("description"), track.optString("type")));
				}
				// Only id and each track's url are required; a missing one marks FAILED and
				// returns null.
				Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items);
				playlist.title = json.optString("title", null);
				playlist.videos = json.optString("videos", null);
				playlist.servers = json.optString("servers", null);
				playlist.image = json.optString("image", null);
				playlist.description = json.optString("description", null);
				playlist.category = json.optString("category", null);
				playlist.author = json.optString("author", null);
				playlist.version = json.optString("version", null);
				return playlist;
			} catch (JSONException e) {
				setState(State.FAILED);
				return null;
			}
		}

		// A cancel is never overwritten.
		private synchronized boolean setState(State newState)
		{
			if(state == State.CANCELLED) {
				return false;
			}
			state = newState;
			return true;
		}

		public boolean isLoading()
		{
			return state == State.LOADING;
		}

		public boolean isSaving()
		{
			return state == State.SAVING;
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == State.FAILED;
		}
	}
}
