/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers build requests with createLoadIntent
 * or createExpandIntent, and onHandleIntent dispatches on the action. loadPlaylist and
 * savePlaylist do their file work through a Playlist.PlaylistFile, while expansion feeds
 * string-array resources into a Playlist.PlaylistBuilder seeded from the current playlist. The
 * static currentPlaylist is shared between requests: a successful load or expand replaces it, and
 * a save writes it out. Every status change goes through setStatus, which also writes the status
 * to shared preferences so readStatus can query it from any ContextWrapper.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1589009316_89c556bca5_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names both begin with this prefix, and getActionPrefix hands it to
     * callers.
     */
    private static final String ACTION_PREFIX = "com.sampledev.lagu_syakir_daulay.offline.Audioplayer_1589009316_89c556bca5.PlaylistManager.";
    // Name of the shared preferences that hold the status.
    private static final String PREFERENCES_NAME = "com.sampledev.lagu_syakir_daulay.offline.Audioplayer_1589009316_89c556bca5.PlaylistManager";
    // An action to load a playlist in the background. It is necessary to specify the filename.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // An action to expand the current playlist in the background. It is necessary
    // to specify the resource IDs that describe the source for the playlist.
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // An action to save the current playlist. It is necessary to specify the filename.
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // An action to cancel the current action.
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use their own prefix. The same keys appear in requests and in outgoing
     * broadcasts, for example EXTRA_FILENAME and EXTRA_STATUS.
     */
    private static final String EXTRA_PREFIX = "com.sampledev.lagu_syakir_daulay.offline.PlaylistManager.extra.";
    // Resource ID of the string array with the files.
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    // Resource ID of the string array with the titles.
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    // Resource ID of the string array with the descriptions.
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    // Resource ID of the string array with the track types.
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // Used to store the internal filename of a playlist.
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    // Used to store the maximum age of the playlist in milliseconds.
    // The playlist is considered stale when older than that.
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Specifies whether or not to save the current playlist after expanding.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // The ID for the playlist
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // The status that the PlaylistManager is in.
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Broadcasts are sent when the playlist has been loaded / expanded / saved / etc
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * LOADED carries the filename and playlist ID, NOT_LOADED the status and filename, EXPANDED
     * the playlist ID, and SAVED the filename. ERROR carries the status, plus the filename and ID
     * when they are known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It applies only when a load intent has no
     * max-age extra, because createLoadIntent always stores 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    /**
     * Both fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread. playlistLoader is replaced on every load and every
     * save, so it always refers to the latest file operation.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so the send methods
     * can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    // The current playlist. Not volatile.
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by a cancel request and read by the worker. Nothing resets it, so
     * it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // The current status of the PlaylistManager.
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Audioplayer_1589009316_89c556bca5_PlaylistManager() {
        super("Audioplayer_1589009316_89c556bca5_PlaylistManager");
    }

    /**
     * These static accessors let other classes in the package read or replace the playlist this
     * service works on. The static field outlives each service instance.
     */
    static void setPlaylist(Playlist p) { currentPlaylist = p; }
    static Playlist getPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save still running when the service is destroyed is marked cancelled. The
        // exception is while status is SAVING, so that a save is allowed to finish.
        if(status != LoadStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            // We are shutting down while the file is being processed, so mark it as cancelled.
            playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if(playlistBuilder != null && (playlistBuilder.isParsing() || playlistBuilder.isBuilding())) {
            // Cancel a running expansion.
            playlistBuilder.cancel();
        }
        // super.onDestroy stops the worker looper, so the cancellation flags are set before that
        // happens.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect at once instead of waiting behind the request that is running.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and builder
                // cancellation checks.
                stopSelf();
            }
        }
        // Every intent, including a cancel, is passed to super, which queues it for onHandleIntent
        // on the worker thread.
        return super.onStartCommand(intent, flags, startid);
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of 0 or less turns off the staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename reports ERROR_LOADING without touching any file.
                if(filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    // loadPlaylist sets the status itself and returns null unless the file was
                    // fresh.
                    final Playlist p = loadPlaylist(filename, maxAge);
                    // A cancel can arrive while the file is being read, so it is checked
                    // afterwards. Any of the three cancel signals takes precedence, even when a
                    // playlist was returned.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (p != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers that call getPlaylist already see the new one.
                        currentPlaylist = p;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // The static field is read once, so a setPlaylist call from elsewhere cannot
                // change the base playlist partway through the expansion.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                // Missing IDs default to 0. Callers must supply all four, because
                // Resources.getStringArray throws NotFoundException for an ID that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The flag is false for an empty filename. A null filename still passes this test,
                // but savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // The cancel flag is checked before any work, so a cancel that arrived earlier
                // skips building altogether.
                if(cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylist.id);
                    return;
                } else if(oldPlaylist != null) {
                    final Resources r = getResources();
                    if(r != null) {
                        // The new playlist keeps the old ID and name. Its title, videos, servers
                        // and image are assigned from the old playlist before the resource arrays
                        // go to addTracks.
                        playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (playlistBuilder != null) {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            playlistBuilder.title = oldPlaylist.title;
                            playlistBuilder.videos = oldPlaylist.videos;
                            playlistBuilder.servers = oldPlaylist.servers;
                            playlistBuilder.image = oldPlaylist.image;
                            newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            newPlaylist = null;
                        }
                    }
                } else {
                    newPlaylist = null;
                }
                // A cancel can land while the builder runs, so its state is checked after build
                // returns and takes precedence over a result.
                if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylist.id);
                } else if (newPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // Notified with the expanded playlist, which also replaces the old one in
                    // currentPlaylist.
                    AudioService.notifyPlaylistExpanded(newPlaylist);
                    if(newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the shared one before its ID is broadcast.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast. It moves the status on to SAVED
                    // or ERROR_SAVING and sends its own broadcast.
                    if(saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylist.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save writes whatever currentPlaylist holds now. A null playlist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and is fresh, and null otherwise, with status
     * giving the reason. After a cancel, status stays at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if(playlistLoader != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled()) {
                    // Loading was cancelled.
                } else if (playlistLoader.hasFailed()) {
                    // Loading failed.
                    setStatus(LoadStatus.ERROR_LOADING);
                } else {
                    long ago = now - playlistLoader.timestamp;
                    // With maxAge 86,400,000 and a file saved 25 hours earlier, ago is 90,000,000,
                    // so the result is STALE. A timestamp in the future makes ago negative and is
                    // also stale. A maxAge of 0 accepts any file.
                    if (maxAge > 0 && (ago < 0 || ago > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // The audio service is told about the playlist only when it is fresh, not
                        // when it is stale or failed.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Requires a playlist and a non-empty filename. The new loader wraps p and replaces the
     * previous one, so onDestroy and cancel act on this save.
     */
    private void savePlaylist(Playlist p, final String filename) {
        if(p == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            // Set again here because this method is also reached from the expand branch, where the
            // status was EXPANDED.
            setStatus(LoadStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(p);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(LoadStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory field, which broadcasts read, in step with the persisted copy that the
     * static query methods read.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    private void storeStatus(String key, LoadStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Only setStatus writes the key, always
     * with an enum name, so valueOf finds a matching constant.
     */
    static LoadStatus readStatus(ContextWrapper activity) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sharedPref = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if(sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = LoadStatus.valueOf(sharedPref.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Each of these helpers reads the persisted status, so it works from any ContextWrapper
     * without a running service instance.
     */
    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        LoadStatus status = readStatus(activity);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        LoadStatus status = readStatus(activity);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Stores a max age of 0, so loads started through this intent never report STALE.
     */
    static Intent createLoadIntent(Context activity, String filename) {
        final Intent intent = new Intent(Audioplayer_1589009316_89c556bca5_PlaylistManager.ACTION_LOAD, null, activity, Audioplayer_1589009316_89c556bca5_PlaylistManager.class);
        intent.putExtra(Audioplayer_1589009316_89c556bca5_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1589009316_89c556bca5_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The resource IDs must name string arrays. Passing saveAfterExpanding true with an empty
     * filename disables the save.
     */
    static Intent createExpandIntent(Context activity, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        final Intent intent = new Intent(Audioplayer_1589009316_89c556bca5_PlaylistManager.ACTION_EXPAND, null, activity, Audioplayer_1589009316_89c556bca5_PlaylistManager.class);
        intent.putExtra(Audioplayer_1589009316_89c556bca5_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1589009316_89c556bca5_PlaylistManager.EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(Audioplayer_1589009316_89c556bca5_PlaylistManager.EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(Audioplayer_1589009316_89c556bca5_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(Audioplayer_1589009316_89c556bca5_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(Audioplayer_1589009316_89c556bca5_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status comes from the field, so callers set it first. Null filename and ID values are
     * left out of the intent.
     */
    private void sendErrorBroadcast(final String filename, final String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
