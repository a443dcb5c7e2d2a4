/*
 * Runs the player screen. onCreate sets up the track grid, registers for playlist and cache
 * broadcasts, starts and binds AudioCacheService and asks the playlist manager to load the saved
 * playlist. A missing playlist is expanded from resources, and a loaded or expanded one fills the
 * list. A tap downloads or looks up a track for AudioService to play. A long press reads the
 * cached file's tags on one background thread and hands the result to the main thread through
 * infoHandler, where the info fields are filled and the info dialog is rebuilt.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valterio.lagu_syakir_daulay.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The player: shows the playlist's tracks, downloads and plays a track on a tap and shows its tag
 * info on a long press. The options menu opens the settings.
 */
public class Audioplayer_1589009316_89c556bca5 extends AppCompatActivity
{
	/**
	 * Shared with AudioService, which looks up the same registered map to play from.
	 */
	static final String CACHE_FILE_NAME = "audio_cache.json";
	static final String PLAYLIST_FILE_NAME = "playlist.json";
	static final String PLAYLIST_ID = "lagu_syakir_daulay";
	// The key of the server setting in res/xml/preferences.xml.
	static final String KEY_SERVER = "server";
	/**
	 * Used for the initial layout manager and again when onResume recalculates the columns.
	 */
	static final int MIN_COLUMNS = 2;
	/**
	 * Ids for the legacy showDialog API, whose dialogs onCreateDialog builds.
	 */
	private static final int DIALOG_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	private static final int MENU_SETTINGS = 1;
	private static final String PLAYLIST_BROADCAST_PREFIX = Audioplayer_1589009316_89c556bca5_PlaylistManager.getActionPrefix() + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// The singer of the last track whose lookup failed.
	String pendingArtist;
	/**
	 * Set on the main thread by InfoListener and UncachedInfoTask, then turned into infoText.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoUrl;
	/**
	 * False from a long press until a task has filled the fields; InfoErrorTask leaves it false.
	 */
	boolean infoReady;
	// The text of the info dialog, built from the info fields.
	private String infoText = "";

	/**
	 * Main-thread handler; removing its callbacks drops every pending info result at once.
	 */
	private final Handler infoHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so tag reads run one after another in the order of the long presses.
	 */
	private final ExecutorService infoExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Null until the binding connects and again after it drops, so every use checks it first.
	 */
	AudioCacheService cacheService;
	ColumnGridLayoutManager layoutManager;
	/**
	 * Backing list of the adapter; it changes only in showTracks, which then calls
	 * notifyDataSetChanged.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Only a LocalBinder is unwrapped, and the cast to its generic type is unchecked,
			// hence the suppression.
			if(binder instanceof LocalBinder) {
				cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
				// Points the service at the same cache file that AudioService plays from.
				cacheService.selectFile(CACHE_FILE_NAME);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if(BROADCAST_PLAYLIST_LOADED.equals(action) || BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				showTracks();
			} else if(AudioCacheService.BROADCAST_ALREADY_IN_CACHE.equals(action)) {
				// The url the cache service reports goes to AudioService, which plays it only if
				// its file is cached.
				startService(new Intent(Audioplayer_1589009316_89c556bca5.this, AudioService.class)
						.putExtra(AudioService.EXTRA_URL, intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		RecyclerView trackList = findViewById(R.id.track_list);
		layoutManager = new ColumnGridLayoutManager(this, MIN_COLUMNS);
		trackList.setLayoutManager(layoutManager);
		trackList.setAdapter(adapter);

		// The receiver is registered before any service starts, so an early broadcast is not
		// missed; local broadcasts are not kept for receivers registered later.
		IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// The downloads go to the public Music directory.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}
		Intent cacheIntent = new Intent(this, AudioCacheService.class).setAction(AudioCacheService.ACTION_START);
		// Started as well as bound, so the service keeps running after unbindService in onDestroy.
		startService(cacheIntent);
		bindService(cacheIntent, connection, BIND_AUTO_CREATE);
		startService(Audioplayer_1589009316_89c556bca5_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The settings may have switched adaptive columns on or off.
		layoutManager.setSpanCount(layoutManager.calculateSpanCount(MIN_COLUMNS));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(connection);
		// Pending info posts are dropped so none runs against a destroyed activity, and
		// shutdownNow tries to interrupt a read in progress.
		infoHandler.removeCallbacksAndMessages(null);
		infoExecutor.shutdownNow();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * No saved playlist: an empty one on the server setting is expanded from the resource arrays
	 * and saved.
	 */
	private void expandPlaylist()
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name));
		// The server comes from the settings, falling back to the default_server string.
		builder.servers = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_SERVER, getString(R.string.default_server));
		Audioplayer_1589009316_89c556bca5_PlaylistManager.setPlaylist(builder.build());
		startService(Audioplayer_1589009316_89c556bca5_PlaylistManager.createExpandIntent(this, PLAYLIST_FILE_NAME,
				R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_types, true));
	}

	private void showTracks()
	{
		// Cleared first, so the list ends up empty when the manager has no playlist.
		tracks.clear();
		Playlist playlist = Audioplayer_1589009316_89c556bca5_PlaylistManager.getPlaylist();
		if(playlist != null) {
			tracks.addAll(playlist.tracks);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * A cached track plays at once (ALREADY_IN_CACHE); another is looked up first.
	 */
	private void onTrackClick(AudioItem item)
	{
		if(cacheService != null && cacheService.isFileCached(item.url)) {
			download(item.url);
		} else {
			// The lookup reports back through LookupListener, and a downloadable result goes
			// through downloadTrack to download.
			new TrackLookup(item, new LookupListener(this, item)).start();
		}
	}

	private void download(String url)
	{
		if(cacheService != null) {
			Intent playIntent = new Intent(this, AudioService.class).putExtra(AudioService.EXTRA_URL, url);
			// The url's hash is the request code, so each url gets its own PendingIntent;
			// FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
			PendingIntent autoplay = PendingIntent.getService(this, url.hashCode(), playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			cacheService.startDownload(url, false, true, autoplay);
		}
	}

	static void downloadTrack(Audioplayer_1589009316_89c556bca5 activity, AudioItem item, Downloadable downloadable)
	{
		// Downloads the url the lookup produced, not item.url.
		activity.download(downloadable.url);
	}

	/**
	 * Shows the progress dialog while the cached file's tag is read off the main thread.
	 */
	private boolean onTrackLongClick(final AudioItem item)
	{
		// The progress dialog comes first, and whichever task finishes removes it.
		showDialog(DIALOG_PROGRESS);
		infoReady = false;
		// Empty when the service is not bound or the url is not cached; both cases take the
		// uncached branch below.
		final String path = cacheService != null && cacheService.isFileCached(item.url) ? cacheService.getItemPath(item.url) : "";
		if(path.length() == 0 || !new File(path).exists()) {
			infoHandler.post(new UncachedInfoTask(this, item));
		} else {
			infoExecutor.execute(() -> {
				try {
					final TrackInfo trackInfo = TrackInfo.read(path);
					// Only the result is posted back, because the dialogs and info fields are used
					// on the main thread; an IOException from the read ends in InfoErrorTask's
					// toast.
					infoHandler.post(() -> new InfoListener(this, item).onTrackInfo(trackInfo));
				} catch (IOException e) {
					infoHandler.post(new InfoErrorTask(this));
				}
			});
		}
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	// Stops waiting for track info: what is still pending is dropped.
	static void stopWaitingForInfo(Audioplayer_1589009316_89c556bca5 activity)
	{
		// Removes every queued post, including results of earlier long presses not yet run; a read
		// still running can post later.
		activity.infoHandler.removeCallbacksAndMessages(null);
	}

	// Builds the info dialog's text from the info fields that are not empty.
	static void buildInfoText(Audioplayer_1589009316_89c556bca5 activity)
	{
		StringBuilder text = new StringBuilder();
		activity.appendInfo(text, R.string.info_title, activity.infoTitle);
		activity.appendInfo(text, R.string.info_artist, activity.infoArtist);
		activity.appendInfo(text, R.string.info_album, activity.infoAlbum);
		activity.appendInfo(text, R.string.info_year, activity.infoYear);
		activity.appendInfo(text, R.string.info_comment, activity.infoComment);
		activity.appendInfo(text, R.string.info_url, activity.infoUrl);
		// Example: with only the title and url set the text has two lines, and trim drops the
		// final newline.
		activity.infoText = text.toString().trim();
	}

	private void appendInfo(StringBuilder text, int labelResId, String value)
	{
		if(value != null && value.length() > 0) {
			// The label resource is a format string that takes the value as its argument.
			text.append(getString(labelResId, value)).append('\n');
		}
	}

	// Drops the old info dialog, so that showDialog(DIALOG_INFO) builds it anew.
	static void removeInfoDialog(Audioplayer_1589009316_89c556bca5 activity)
	{
		// showDialog reuses a dialog once built for an id, so without this the old message would
		// stay.
		activity.removeDialog(DIALOG_INFO);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(id == DIALOG_INFO) {
			// infoText is read only here, when the dialog is created.
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if(id == DIALOG_PROGRESS) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setMessage(getString(R.string.reading_track_info));
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder>
	{
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// attachToRoot is false because the RecyclerView adds the view itself.
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position)
		{
			final AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			// Listeners are set on every bind, because recycled holders move between items.
			holder.itemView.setOnClickListener(view -> onTrackClick(item));
			holder.itemView.setOnLongClickListener(view -> onTrackLongClick(item));
		}

		@Override
		public int getItemCount()
		{
			return tracks.size();
		}
	}

	static final class TrackHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		TrackHolder(View itemView)
		{
			super(itemView);
			title = itemView.findViewById(R.id.track_title);
			description = itemView.findViewById(R.id.track_description);
		}
	}

	static final class LookupListener implements TrackLookup.Listener {
		final Audioplayer_1589009316_89c556bca5 outer;
		final AudioItem item;

		LookupListener(
				Audioplayer_1589009316_89c556bca5 outer, AudioItem audioItem) {
			this.outer = outer;
			this.item = audioItem;
		}

		@Override
		public void onDownloadable(Downloadable downloadable)
		{
			downloadTrack(this.outer, this.item, downloadable);
		}

		@Override
		public void onStatus(String artist, int resultCode)
		{
			// The artist is kept in pendingArtist only for an unreachable server or a url that is
			// not audio; other codes are ignored.
			if ((resultCode == TrackLookup.RESULT_UNREACHABLE) || (resultCode == TrackLookup.RESULT_NOT_AUDIO))
				this.outer.pendingArtist = artist;
		}
	}

	static final class InfoListener implements TrackInfoListener {
		final Audioplayer_1589009316_89c556bca5 outer;
		final AudioItem item;

		InfoListener(
				Audioplayer_1589009316_89c556bca5 outer, AudioItem audioItem) {
			this.outer = outer;
			this.item = audioItem;
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo)
		{
			// The progress dialog goes first, then the queued posts, so a stale result cannot
			// overwrite this one.
			this.outer.removeDialog(DIALOG_PROGRESS);
			stopWaitingForInfo(this.outer);
			this.outer.infoTitle = this.item.title;
			// If trackInfo is null, artist, album and year get empty strings, never null.
			if (trackInfo != null) {
				this.outer.infoArtist = trackInfo.artist;
				this.outer.infoAlbum = trackInfo.album;
				this.outer.infoYear = trackInfo.year;
			}
			else {
				this.outer.infoArtist = "";
				this.outer.infoAlbum = "";
				this.outer.infoYear = "";
			}
			// Nothing from the tags fills the comment, so it is always blank here.
			this.outer.infoComment = "";
			this.outer.infoUrl = this.item.url;

			buildInfoText(this.outer);
			// infoReady is set only after every info field is filled, just before the dialog is shown.
			this.outer.infoReady = true;

			removeInfoDialog(this.outer);
			this.outer.showDialog(DIALOG_INFO);
		}
	}

	static final class UncachedInfoTask implements Runnable {
		final Audioplayer_1589009316_89c556bca5 outer;
		final AudioItem item;

		UncachedInfoTask(
				Audioplayer_1589009316_89c556bca5 outer, AudioItem audioItem) {
			this.outer = outer;
			this.item = audioItem;
		}

		@Override
		public void run()
		{
			this.outer.removeDialog(DIALOG_PROGRESS);
			stopWaitingForInfo(this.outer);

			removeInfoDialog(this.outer);
			this.outer.infoTitle = this.item.title;
			// Only the title and url are known here. The other fields are cleared so values from an
			// earlier track are not shown.
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
			this.outer.infoComment = "";
			this.outer.infoUrl = this.item.url;

			buildInfoText(this.outer);
			this.outer.infoReady = true;
			this.outer.showDialog(DIALOG_INFO);
		}
	}

	static final class InfoErrorTask implements Runnable {
		final Audioplayer_1589009316_89c556bca5 outer;

		InfoErrorTask(Audioplayer_1589009316_89c556bca5 outer) {
			this.outer = outer;
		}

		@Override
		public void run()
		{
			this.outer.removeDialog(DIALOG_PROGRESS);
			// infoReady stays false and the fields keep their old values; only the progress dialog
			// goes, and a toast tells the user.
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
