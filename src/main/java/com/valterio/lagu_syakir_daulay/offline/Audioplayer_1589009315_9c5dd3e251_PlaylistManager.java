package com.valterio.lagu_syakir_daulay.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to handle playlist loading, expanding, saving, cancelling.
 *
 */
public class Audioplayer_1589009315_9c5dd3e251_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.example.lagu_syakir_daulay.offline.Audioplayer_1589009315_9c5dd3e251.PlaylistManager.";
	/**
	 * The status kept under this name lets other components poll the service state through
	 * readStatus without binding.
	 */
	private static final String PREFS_NAME = "com.example.lagu_syakir_daulay.offline.Audioplayer_1589009315_9c5dd3e251.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.example.lagu_syakir_daulay.offline.PlaylistManager.extra.";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Receivers use this prefix to match the broadcast actions of this service.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent runs on the IntentService worker thread. A cancel set on one thread must be
	 * seen by the other.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private volatile boolean cancelled;
	// Keep track globally of the most recently loaded playlist.
	private static Playlist currentPlaylist;

	public Audioplayer_1589009315_9c5dd3e251_PlaylistManager() {
		super("Audioplayer_1589009315_9c5dd3e251_PlaylistManager");
	}

	/**
	 * This is a static field, shared by every service instance. Only broadcastPlaylistLoaded and
	 * broadcastPlaylistExpanded set it here.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1589009315_9c5dd3e251_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return Audioplayer_1589009315_9c5dd3e251_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any in-progress loading or expanding on the playlist object.
		if (status != LoadStatus.SAVING) { // Can't be cancelled while saving.
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isParsing() || playlistExpander.isBuilding()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread when the intent arrives, before it is queued. A CANCEL can
	 * therefore reach the loader or expander while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Setup for cancelling an in-progress expand or load of the playlist.
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class clears the flag, so it stays true for the rest of this
				// instance. Any LOAD or EXPAND still queued reports itself as cancelled.
				cancelled = true;
				// Cancel any in-progress loading or expanding on the playlist object.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed to super, so it is queued and later reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				// Load the playlist from a save file.
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default max age is 24 h = 86,400,000 ms. createLoadIntent passes 0, which
				// accepts any age.
				long maxAge = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								24*60*60*1000); // 24 hours
				// A null or empty filename stops here with ERROR_LOADING. A null filename is left
				// off the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// The cancel check comes after the load, whatever the result. A cancelled load is
				// reported as CANCELLED_LOADING, even if a playlist was read.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra tells why: NOT_FOUND, STALE or ERROR_LOADING.
				if (playlist == null) {
					// Broadcast that load was not successful.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audioplayer_1589009315_9c5dd3e251_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audioplayer_1589009315_9c5dd3e251_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audioplayer_1589009315_9c5dd3e251_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					broadcastPlaylistLoaded(playlist, filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expand the parts of the playlist so it is complete.
				Playlist expandedPlaylist = null;
				// EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist
				// must come first.
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four array ids must be given. The default of 0 is not a valid resource id.
				int filesResId = intent
						.getIntExtra(Audioplayer_1589009315_9c5dd3e251_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent
						.getIntExtra(Audioplayer_1589009315_9c5dd3e251_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent
						.getIntExtra(Audioplayer_1589009315_9c5dd3e251_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent
						.getIntExtra(Audioplayer_1589009315_9c5dd3e251_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// With SAVE_AFTER_EXPANDING set, a null filename still gives doSave true.
				// savePlaylist then reports ERROR_SAVING.
				boolean doSave = (!("".equals(filename)) && intent
						.getBooleanExtra(Audioplayer_1589009315_9c5dd3e251_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistBuilder(
								playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.author = playlist.author;
							playlistExpander.version = playlist.version;
							expandedPlaylist = playlistExpander.addTracks(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(LoadStatus.EXPANDED);
					// AudioService gets the expanded playlist, which also becomes current in
					// broadcastPlaylistExpanded.
					AudioService.notifyPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist, expandedPlaylist.id);
					// The save runs after the expanded broadcast, so receivers get EXPANDED before
					// SAVED or the save error.
					if (doSave) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Save the current playlist.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename, this ends as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// This is handled within onStartCommand() which is executed
				// before onHandleIntent() can execute the command.
			}
			// Service will stop itself because its a subclass of IntentService.
		}
	}

	/**
	 * Load a saved playlist from a file. A playlist older than maxAgeMillis
	 * is marked stale and not returned; a maxAgeMillis of 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Worked example: timestamp 1,000 ms before now with maxAge 86,400,000 gives FRESH. A
		// timestamp in the future gives a negative age, which is STALE unless maxAge is 0 or less.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
                // The time is taken before reading, so the time spent reading is not added to the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the read ends cancelled or with an error without throwing, null is returned;
                // an error sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
						// Recreate the playlist from the saved Playlist file.
						playlist = playlistLoader.createPlaylist(this);
						setStatus(LoadStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					} else {
						setStatus(LoadStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fne) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save a playlist object to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Any failure, including a null playlist or a null or empty filename, ends as ERROR_SAVING
		// with an error broadcast.
		boolean broadcast = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			// The writer replaces playlistLoader, so CANCEL and onDestroy act on the save in
			// progress.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcast = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (broadcast) {
			broadcastSaved(filename);
		} else {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/*
	 * Update current status and keep a copy in preferences.
	 */
	private void setStatus(LoadStatus status) {
		// Every change is committed to SharedPreferences at once, so readStatus in other
		// components sees it. commit blocks only the calling thread.
		this.status = status;
		putStatusPreference(STATUS_PREFERENCE_KEY, status);
	}

	/*
	 * Put a status value as a string in SharedPreferences
	 */
	private void putStatusPreference(String key, LoadStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/*
	 * Read a status value as a string from SharedPreferences
	 * and convert it into a LoadStatus enum.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREFERENCE_KEY)) {
				// The stored value must be a LoadStatus name, as putStatusPreference writes it. If
				// nothing has been written, UNKNOWN is returned.
				status = LoadStatus.valueOf(settings.getString(STATUS_PREFERENCE_KEY,
						LoadStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Check current status - is the Playlist being expanded?
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == LoadStatus.EXPANDING);
	}

	/**
	 * Check the current status - is the Playlist being loaded (or expanded)?
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	/**
	 * Check the current status - is the Playlist being saved (or expanded) now?
	 */
	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
	}

	/**
	 * Create an Intent to start a LOAD action on the PlaylistManager service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audioplayer_1589009315_9c5dd3e251_PlaylistManager.ACTION_LOAD, null, context,
				Audioplayer_1589009315_9c5dd3e251_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Broadcasts notification that a new Playlist has been loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Keep track of the most recently loaded Playlist.
			Audioplayer_1589009315_9c5dd3e251_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist, String playlistId) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Keep track of the most recently loaded Playlist.
			Audioplayer_1589009315_9c5dd3e251_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts notification that the Playlist has been saved.
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts notification that some PlaylistManager activity resulted in an error.
	 * Pass a null filename or playlistId that was not specified or is not relevant to
	 * the broadcast.
	 *
	 * @param filename Optional, pass null if not specified or not relevant.
	 * @param playlistId Optional, pass null if not specified or not relevant.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra carries the last value set, so setStatus must be called before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
