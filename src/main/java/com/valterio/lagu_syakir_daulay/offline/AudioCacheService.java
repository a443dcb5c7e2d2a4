/*
 * Keeps a map of cached audio entries, keyed by URL, for the currently selected cache file. It
 * drives the helper services AudioCacheLoader, AudioCacheSaver, FileDownloader and
 * AudioCacheUpdater through intents, and reacts to their local broadcasts through four inner
 * receivers. Start commands and public methods select a cache file, start downloads, or delete
 * files. The receivers update item statuses, track in-flight URLs and repeat the results as this
 * service's own BROADCAST_* actions. Shared state (cache, currentFileName, the
 * saving/loading/pending names, the change and save timestamps, foregroundCount) is read and
 * written from all these paths. onCreate must run first, because it sets localBroadcastManager and
 * registers the receivers.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valterio.lagu_syakir_daulay.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener
{
	// Actions that can be sent to this service
	public static final String ACTION_START = "com.valterio.lagu_syakir_daulay.offline.AudioCache.action.START";
	/**
	 * Uses EXTRA_FILENAME when present, otherwise currentFileName, and honours
	 * EXTRA_ONLY_IF_CHANGED.
	 */
	public static final String ACTION_SAVE_CACHE = "com.valterio.lagu_syakir_daulay.offline.AudioCache.action.SAVE_CACHE";
	/**
	 * Uses EXTRA_FILENAME when present, otherwise currentFileName.
	 */
	public static final String ACTION_LOAD_CACHE = "com.valterio.lagu_syakir_daulay.offline.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.valterio.lagu_syakir_daulay.offline.AudioCache.action.SET_ITEM";
	/**
	 * Reads EXTRA_FROM_URI, EXTRA_OVERWRITE, EXTRA_AUTOPLAY and EXTRA_AUTOPLAY_INTENT; both
	 * booleans default to false when absent.
	 */
	public static final String ACTION_DOWNLOAD = "com.valterio.lagu_syakir_daulay.offline.AudioCache.action.DOWNLOAD";
	
	/**
	 * Reads only EXTRA_FROM_URI and hands it to deleteCached.
	 */
	public static final String ACTION_DELETE = "com.valterio.lagu_syakir_daulay.offline.AudioCache.action.DELETE";
	
	public static final String EXTRA_FILENAME = "com.valterio.lagu_syakir_daulay.offline.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.valterio.lagu_syakir_daulay.offline.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.valterio.lagu_syakir_daulay.offline.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.valterio.lagu_syakir_daulay.offline.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.valterio.lagu_syakir_daulay.offline.extra.AUTOPLAY_INTENT";

	/**
	 * When true, a save request is dropped unless lastChangeTime is later than lastSaveTime.
	 */
	public static final String EXTRA_ONLY_IF_CHANGED = "com.valterio.lagu_syakir_daulay.offline.extra.ONLY_IF_CHANGED";
	
	// Broadcasts that are sent by this service	
	public static final String BROADCAST_STATUS_CHANGE = "com.valterio.lagu_syakir_daulay.offline.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Sent with EXTRA_FROM_URI and EXTRA_TO_PATH once the downloader reports that a transfer is
	 * under way.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.valterio.lagu_syakir_daulay.offline.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.valterio.lagu_syakir_daulay.offline.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.valterio.lagu_syakir_daulay.offline.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * Carries EXTRA_FILENAME of the file that was written.
	 */
	public static final String BROADCAST_SAVED = "com.valterio.lagu_syakir_daulay.offline.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.valterio.lagu_syakir_daulay.offline.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_CANCELLED = "com.valterio.lagu_syakir_daulay.offline.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "com.valterio.lagu_syakir_daulay.offline.AudioCache.broadcast.DELETED";
	/**
	 * broadcastError sends an empty EXTRA_FILE and no message; the other senders include
	 * EXTRA_FILE and EXTRA_ERROR_MESSAGE.
	 */
	public static final String BROADCAST_ERROR = "com.valterio.lagu_syakir_daulay.offline.AudioCache.broadcast.ERROR";
	
	// Extras sent by this service
	public static final String EXTRA_ERROR_MESSAGE = "com.valterio.lagu_syakir_daulay.offline.extra.ERROR_MESSAGE";
	public static final String EXTRA_TO_PATH = "com.valterio.lagu_syakir_daulay.offline.extra.TO_PATH";
	/**
	 * Holds the name() of a CacheItem.CacheStatus constant, not its ordinal.
	 */
	public static final String EXTRA_STATUS = "com.valterio.lagu_syakir_daulay.offline.extra.STATUS";
	public static final String EXTRA_FILE = "com.valterio.lagu_syakir_daulay.offline.extra.FILE";

	
	/**
	 * Static, so it is shared by every instance and outlives this service. It is created lazily by
	 * registerCache, and getCache returns null until then.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry = null;
	
	/**
	 * Name of the cache file whose map is held in cache; an empty string means none is selected
	 * yet.
	 */
	private String currentFileName = "";
	
	/**
	 * Created on the first add and set back to null when the last URL is removed, so null and
	 * empty mean the same thing to isDownloading.
	 */
	private Set<String> downloadingUrls;
	
	LocalBroadcastManager localBroadcastManager = null;
	private AudioCacheSaverReceiver saverReceiver = null;
	private AudioCacheLoaderReceiver loaderReceiver = null;
	private FileDownloaderReceiver downloaderReceiver = null;
	private AudioCacheUpdaterReceiver updaterReceiver = null;
			
	/**
	 * Attached to every map this service creates or adopts, so deletions reported by a map become
	 * BROADCAST_DELETED or BROADCAST_ERROR.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void onDeleted(String url, String path, boolean success)
		{
			if(success) {
				broadcastDeleted(url, path);
			}
			else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Built when the instance is constructed, before onCreate; it gets its statusCallback only in
	 * onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
	
	/**
	 * Every item status change in the current map passes through here: it marks the cache dirty,
	 * repeats the change as BROADCAST_STATUS_CHANGE and forwards it to statusListener.
	 */
	private CacheEventListener.StatusCallback internalStatusListener = new CacheEventListener.StatusCallback()
	{
		@Override
		public void onStatusChanged(String url, CacheItem.CacheStatus status)
		{
			// Stamping the change time makes hasChangedSinceSave true, so saveIfChanged and
			// ONLY_IF_CHANGED saves will write.
			lastChangeTime = System.currentTimeMillis();
			
			Intent statusIntent = new Intent();
			statusIntent.setAction(BROADCAST_STATUS_CHANGE);
			statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra(EXTRA_STATUS, status.name());
			statusIntent.putExtra(EXTRA_FILE, url);
			// Depends on onCreate having already set localBroadcastManager.
			localBroadcastManager.sendBroadcast(statusIntent);
			
			if(statusListener != null) {
				statusListener.onStatusChanged(url, status);
			}
		}
	};
	
	/**
	 * Optional external listener; it is null-checked before each forward.
	 */
	private CacheEventListener.StatusCallback statusListener;
	
	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}
	
	/**
	 * pendingFileName starts as an empty string, so the equals checks in startLoader and the
	 * loader receiver compare against a value rather than null.
	 */
	public AudioCacheService()
	{
		super();
		currentFileName = "";
		pendingFileName = "";
	}	
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Hands bound clients a binder that wraps this instance, which lets them call the public
		// methods directly.
		return new LocalBinder<>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before anything else here, because every receiver registration and every broadcast
		// goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only on API 26 and later; on older versions the channel id
		// given to the builder has no effect.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			// The id "audio_cache" must match the one used in getNotificationBuilder.
			NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces the map only when it is missing or is the EMPTY sentinel; otherwise the map
		// from construction is kept.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
		}
		// From this point every status change bumps lastChangeTime and is broadcast.
		cache.statusCallback = internalStatusListener;
		// Each receiver is registered once, guarded by a null check; onDestroy unregisters it and
		// sets it back to null.
		if(downloaderReceiver == null) {
			// These action strings must match the broadcasts FileDownloader sends, or the receiver
			// never fires.
			IntentFilter filter = new IntentFilter("com.valterio.lagu_syakir_daulay.offline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.valterio.lagu_syakir_daulay.offline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.valterio.lagu_syakir_daulay.offline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.valterio.lagu_syakir_daulay.offline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.valterio.lagu_syakir_daulay.offline.FileDownloader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
			if(this.downloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
			}			
		}
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valterio.lagu_syakir_daulay.offline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.valterio.lagu_syakir_daulay.offline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.valterio.lagu_syakir_daulay.offline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing the name means no save appears to be in progress, so the first
				// startSaver call goes through.
				savingFileName = "";
			}
		}
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valterio.lagu_syakir_daulay.offline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.valterio.lagu_syakir_daulay.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.valterio.lagu_syakir_daulay.offline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.valterio.lagu_syakir_daulay.offline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
			if(this.loaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
				this.loadingFileName = "";
			}
		}
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valterio.lagu_syakir_daulay.offline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.valterio.lagu_syakir_daulay.offline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.valterio.lagu_syakir_daulay.offline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// ACTION_START only starts the service or keeps it running; no other work is done for it.
		if (!action.equals(ACTION_START)) {

			if (action.equals(ACTION_SAVE_CACHE)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing or empty name falls back to currentFileName. If both are empty,
				// startSaver ignores the request.
				if (fileName == null || fileName.length() == 0) {
					if (currentFileName != null && currentFileName.length() > 0) {
						fileName = currentFileName;
					}
				}
				boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				// Example: with onlyIfChanged set, lastChangeTime 1000 and lastSaveTime 1200, the
				// test fails and the command returns without saving.
				if (!onlyIfChanged || hasChangedSinceSave()) {
					saveAudio(fileName);
				} else {
					return START_NOT_STICKY;
				}
			} else if (action.equals(ACTION_LOAD_CACHE)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName == null || fileName.length() == 0) {
					if (currentFileName != null && currentFileName.length() > 0) {
						fileName = currentFileName;
					}
				}
				// startLoader ignores empty names and names that are already loading.
				startLoader(fileName);
			} else if (!action.equals(ACTION_SET_ITEM)) {

				// Reached for any action other than START, SAVE_CACHE, LOAD_CACHE and SET_ITEM;
				// the autoplay PendingIntent may be null.
				if (action.equals(ACTION_DOWNLOAD)) {
					String url = intent.getStringExtra(EXTRA_FROM_URI);
					boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					startDownload(url, overwrite, autoplay, autoplayIntent);
				} else if (action.equals(ACTION_DELETE)) {
					String url = intent.getStringExtra(EXTRA_FROM_URI);
					deleteCached(url);
				}
			}
		}
		// The system does not recreate the service after killing it to redeliver a start.
		return START_NOT_STICKY;
	}
	
	/**
	 * Name a saver was started for, or an empty string; it both blocks duplicate saves and filters
	 * the saver's broadcasts.
	 */
	private String savingFileName;
	/**
	 * Name a loader was started for, or an empty string; the loader receiver clears it on LOADED,
	 * CANCELLED, FILE_NOT_FOUND or ERROR for that name.
	 */
	private String loadingFileName;
	/**
	 * Name to load once the running save ends; the saver receiver starts it, and startLoader
	 * clears it when it starts the same name.
	 */
	private String pendingFileName;
    
	/**
	 * Wall-clock milliseconds of the last status change or load.
	 */
	private long lastChangeTime;
	/**
	 * Wall-clock milliseconds of the last SAVED broadcast for savingFileName.
	 */
	private long lastSaveTime;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Number of foreground holds still outstanding; showForegroundNotification adds one and
	 * releaseForeground removes one.
	 */
	private int foregroundCount;
	
	private void showForegroundNotification(Notification notification)
	{
		foregroundCount = foregroundCount + 1;
		// The same id is used on every call, so repeated holds replace one notification instead of
		// adding more; PROGRESS updates reuse this id.
		startForeground(R.id.audio_download_notification, notification);
	}
		
	private void saveIfChanged()
	{
		if(hasChangedSinceSave()) {
			// Saves under currentFileName; when that name is empty, startSaver does nothing.
			startSaver(currentFileName, cache);
		}
	}
	
	private void saveAudio(String fileName)
	{
		startSaver(fileName, cache);
	}
	
	
	/**
	 * The map is registered under fileName before the saver starts, so it can be looked up by that
	 * name through getCache. Empty names and null maps are ignored.
	 */
	private void startSaver(String fileName, AudioCacheMap map)
	{
		if(fileName != null && fileName.length() > 0){
			if(map != null){
				// A save of a name that is already being saved is dropped; savingFileName is
				// cleared when the saver reports SAVED, CANCELLED or ERROR.
				if(!fileName.equals(savingFileName)){
					Intent saverIntent = new Intent(this, AudioCacheSaver.class);
					AudioCacheService.registerCache(fileName, map);
					saverIntent.putExtra(EXTRA_FILENAME, fileName);
					savingFileName = fileName;
					ContextCompat.startForegroundService(this, saverIntent);
				}
			}
		}
	}
	
	final void startLoader(String fileName)
	{
		if(fileName != null && fileName.length() > 0){
			// Skips a name that is already loading, so two loaders never run for the same file.
			if(!fileName.equals(loadingFileName)){
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra(EXTRA_FILENAME, fileName);
				loadingFileName = fileName;
				startService(loaderIntent);
				// Clears the pending name so the saver receiver does not start this same load a
				// second time.
				if(fileName.equals(pendingFileName)){
					pendingFileName = "";
				}
			}
		}
	}
	
	/**
	 * Null or empty names are ignored. A null map removes the entry instead, because
	 * ConcurrentHashMap rejects null values.
	 */
	public static void registerCache(String fileName, AudioCacheMap map)
	{
		if(fileName != null && fileName.length() > 0) {
			if ( cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if(cacheRegistry != null){
				if(map != null){
					cacheRegistry.put(fileName, map);
				}
				else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}
	
	/**
	 * Returns null when the name is empty, the registry has not been created, or nothing is
	 * registered under that name.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if(fileName != null && fileName.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(fileName);
		}
		return null;
	}	
	
	/**
	 * fileName must not be null. Names marked not found in preferences, and the current name, are
	 * skipped. The loader is flagged MERGE_AND_DELETE, so its LOADED broadcast goes to
	 * mergeAndDelete instead of selectCache. loadingFileName is not set here, so this load does
	 * not block startLoader.
	 */
	public final void loadAndMerge(String fileName)
	{
		if(fileName.length() > 0){
			if(!isFileMarkedNotFound(this, fileName)){
				if(!fileName.equals(currentFileName)){
					Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra(EXTRA_FILENAME, fileName);
					loaderIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.MERGE_AND_DELETE", true);
					startService(loaderIntent);
				}
			}
		}
	}
	
	/**
	 * Without a registered map, a fresh map becomes current, is registered under fileName and is
	 * filled by the loader. Otherwise the registered map takes over this service's
	 * callbacks. When merge is set, the new current map also receives the old one's entries, but
	 * never from itself.
	 */
	private void selectCache(String fileName, boolean merge)
	{
		AudioCacheMap map;
		map = AudioCacheService.getCache(fileName);
		if(map == null){
			// The outgoing map is kept so its entries can be merged into the fresh one.
			map = cache;
			cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteCallback);
			cache.statusCallback = internalStatusListener;
			if(merge && map != null){
				cache.merge(map);
			}
			AudioCacheService.registerCache(fileName, cache);
			// When this load reports LOADED while fileName is still current, the receiver calls
			// selectCache again. The name is registered by then, so the else branch adopts the
			// registered map.
			startLoader(fileName);
		}
		else {
			// The registered map may have been filled elsewhere, so the callbacks are attached
			// again before it becomes current.
			map.deleteCallback = deleteCallback;
			map.statusCallback = internalStatusListener;
			if(merge){
				if(cache != null){
					if(map != cache){
						map.merge(cache);
					}
				}
			}
			cache = map;
		}
		currentFileName = fileName;
	}
	
	/**
	 * fileName must not be null. The same name does nothing. With no current name, entries
	 * gathered so far are merged into the new file's map. Otherwise the current map is registered
	 * and saved under its old name, and the new file is selected without a merge. Example: current
	 * "a", select "b": registry["a"] holds the map, a save of "a" starts, and "b" is then loaded
	 * or adopted.
	 */
	public final void selectFile(String fileName)
	{
		if (fileName.length() > 0) {
			if (this.cache != null) {
				if (fileName.equals(this.currentFileName)) {
					return;
				}
				if (this.currentFileName == null || this.currentFileName.length() <= 0) {
					selectCache(fileName, true);
					return;
				}
				// The map stays reachable under its old name even when startSaver skips it because
				// a save of that name is already running.
				AudioCacheService.registerCache(this.currentFileName, this.cache);
				saveAudio(this.currentFileName);
			}
			// Also reached when cache is null; in that case nothing is saved and no merge happens.
			selectCache(fileName, false);
		}
	}	
	
	/**
	 * A strict comparison: both timestamps start at 0, so nothing counts as changed until the
	 * first status change or load.
	 */
	private boolean hasChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Adding a URL that is already present has no effect.
	 */
	private void addDownloading(String url) {
		if (this.downloadingUrls == null) {
			this.downloadingUrls = new ArraySet<>();
		}

		this.downloadingUrls.add(url);
	}


	/**
	 * Safe to call with a null url or before any download has been tracked.
	 */
	final boolean isDownloading(String url) {
		Set<String> urls = this.downloadingUrls;
		return urls != null && url != null && urls.contains(url);
	}

	/**
	 * A plain download: no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean download(String url)
	{
		return startDownload(url, false, false, null);
	}
	
	/**
	 * Built once and then reused. setContentText and setProgress change this shared builder, so a
	 * later build keeps any earlier progress that is not set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null){
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		
		return notificationBuilder;
	}
	
	/**
	 * Returns true when the url is already downloading, already present on disk, or a download was
	 * queued. Returns false when cache is null, the url is empty, or ConnectivityUtil reports no
	 * connection. The in-flight check runs before a foreground hold is taken, so a duplicate
	 * request takes no hold.
	 */
	public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (this.isDownloading(url)) {
			return true;
		}
		// The foreground hold is taken before any check. A DOWNLOADED, CANCELLED or ERROR
		// broadcast for a queued url gives it back through releaseForeground; the returns that
		// queue nothing give it back at once.
		this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
		if (this.cache != null && url != null && url.length() > 0) {
			// The cached flag is not enough on its own; the file must also exist, otherwise the
			// url is downloaded again.
			if (!overwrite && this.cache.isCached(url)) {
				String path = this.cache.getPath(url);
				File file = new File(path);
				if (file.exists()) {
					this.cache.setStatus(url, CacheItem.CacheStatus.READY);
					this.broadcastAlreadyInCache(url, path);
					this.releaseForeground();
					return true;
				}
			}

			if (ConnectivityUtil.isAvailable()) {
				this.cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
				File directory = new File(this.cache.getDirectory());
				// Makes sure the cache directory exists before the downloader writes to a path
				// inside it.
				directory.mkdirs();
				// The file name is recorded on the item before getPath is called, so TO_PATH
				// points at the new name.
				String fileName = this.cache.createFileName(url);
				this.cache.setFileName(url, fileName);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.FROM_URI", url);
				downloadIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.TO_PATH", this.cache.getPath(url));
				downloadIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.AUTOPLAY", autoplay);
				// FileDownloaderReceiver compares this name with currentFileName. If the user has
				// switched files in the meantime, DOWNLOADED is routed through startUpdater to the
				// file that asked for the download.
				downloadIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				downloadIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				// The downloader is always told not to overwrite; the overwrite argument only
				// bypasses the cache check above.
				downloadIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.OVERWRITE", false);
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.valterio.lagu_syakir_daulay.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				this.startService(downloadIntent);
				// Tracked after the service starts; DOWNLOADED, CANCELLED and ERROR broadcasts
				// remove it again.
				this.addDownloading(url);
				return true;
			}
		}

		this.releaseForeground();
		return false;
	}
	
	/**
	 * Acts only on items that are QUEUED or DOWNLOADING. The downloader's later CANCELLED
	 * broadcast sets the status and gives back the foreground hold.
	 */
	public final void cancelDownload(String url)
	{
		if(this.cache != null){
			if(url != null){
				if(url.length() > 0){
					CacheItem.CacheStatus status = this.cache.getStatus(url);
					if(status != CacheItem.CacheStatus.QUEUED){
						if(status != CacheItem.CacheStatus.DOWNLOADING){
							return;
						}
					}
					Intent cancelIntent = new Intent("com.valterio.lagu_syakir_daulay.offline.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
					cancelIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.FROM_URI", url);
					cancelIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.TIMESTAMP", System.currentTimeMillis());
					cancelIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
					this.startService(cancelIntent);
				}
			}
		}
	}
	
	/**
	 * Returns true when the url is cached and a connection is reported, even if the path turns out
	 * to be empty. Deletion runs asynchronously, so true means it was started, not that it
	 * succeeded. If the file is already gone, only the flags are reset and no broadcast is sent.
	 */
	public final boolean deleteCached(final String url)
	{
		if(this.cache != null && url != null && url.length() > 0 && ConnectivityUtil.isAvailable() && this.cache.isCached(url)){
			final String path = this.cache.getPath(url);
			if(path != null && path.length() > 0){
				File file = new File(path);
				if(file.exists()){
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback(){
						@Override
						public void onFinished(boolean success){
							if(success){
								// On success the item stays in the map, marked not downloaded and
								// READY, so it can be downloaded again.
								cache.setDownloaded(url, false);
								cache.setStatus(url, CacheItem.CacheStatus.READY);
								broadcastDeleted(url, path);
								return;
							}
							broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
						}
					});
					deleteTask.execute(new String[]{path});
				}
				else {
					cache.setDownloaded(url, false);
					cache.setStatus(url, CacheItem.CacheStatus.READY);
				}
			}
			return true;
		}
		
		return false;
	}	
	
	
	/**
	 * Like the accessors below it, this returns a neutral value ("", CacheItem.empty() or false),
	 * or does nothing, when cache is null, as it is after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}	
	
	public final CacheItem getCacheItem(String url)
	{
		return cache != null ? cache.getItem(url) : CacheItem.empty();
	}
	
	public final boolean containsItem(String url)
	{
		return cache != null && cache.contains(url);
	}
	
	public final boolean isFileCached(String url)
	{
		return cache != null && cache.isCached(url);
	}
	
	public final void setItemFlag(String url, boolean downloaded)
	{
		if(cache != null)
			cache.setDownloaded(url, downloaded);
	}
	
	public final void setItemProgress(String url, int progress)
	{
		if(cache != null)
			cache.setProgress(url, progress);
	}
	
	public final void setItemStatus(String url, CacheItem.CacheStatus status)
	{
		if(cache != null)
			cache.setStatus(url, status);
	}
	
	public final void setItemStatusAndProgress(String url, int progress, CacheItem.CacheStatus status)
	{
		if(cache != null)
			cache.setProgressAndStatus(url, progress, status);
	}
	
	public final String getItemPath(String url)
	{
		return cache != null ? cache.getPath(url) : "";
	}
	
	public final String getItemTempPath(String url)
	{
		return cache != null ? cache.getTempPath(url) : "";
	}
	
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * Receivers are unregistered first, so no late broadcast reaches a cache that is about to be
	 * nulled. Callbacks are then detached, because the map may remain in the static registry and
	 * would otherwise call back into this destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null){
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null){
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null){
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(this.updaterReceiver != null){
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		// Runs before cache is set to null, because startSaver needs the map.
		saveIfChanged();
		if(cache != null){
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}
	
	/**
	 * Every broadcast from this service adds CATEGORY_DEFAULT, matching filters that declare it.
	 */
	final void broadcastDownloaded(String url, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, url);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastAlreadyInCache(String url, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, url);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastLoaded(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_LOADED);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastCancelled(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastDeleted(String url, String path)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DELETED);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FROM_URI, url);
		broadcast.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Sends no message and an empty EXTRA_FILE; used when the helper reported a failure without
	 * details.
	 */
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	final void broadcastErrorMessage(String file, String message)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Reads the key "notfound_" plus the name from private preferences; returns false for a null
	 * or empty name.
	 */
	private static boolean isFileMarkedNotFound(Context context, String fileName)
	{
		boolean notFound = false;
		if(fileName != null){
			if(fileName.length() > 0){
				SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(preferences != null){
					notFound = preferences.getBoolean("notfound_" + fileName, false);
				}
			}
		}
		
		return notFound;
	}
	
	/**
	 * This class only ever sets the flag to true; once it is set, loadAndMerge skips that name.
	 * apply() writes in the background.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if(fileName != null){
			if(fileName.length() > 0){
				SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if(preferences != null){
					SharedPreferences.Editor editor = preferences.edit();
					if(editor != null){
						editor.putBoolean("notfound_" + fileName, true);
						editor.apply();
					}
				}
			}
		}
	}
	
	private void markChanged()
	{
		lastChangeTime = System.currentTimeMillis();
	}
	
	private void markSaved()
	{
		lastSaveTime = System.currentTimeMillis();
	}
	
	// Takes over a loaded cache file as the current cache, then deletes the file and forgets its name.
	private boolean mergeAndDelete(String fileName)
	{
		// The current file is never merged into itself.
		if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
			AudioCacheMap map = getCache(fileName);
			if(map != null) {
				map.deleteCallback = deleteCallback;
				map.statusCallback = internalStatusListener;
				// The loaded map receives the current entries unless it is the same object.
				if(map != cache && cache != null) {
					map.merge(cache);
				}
				cache = map;
				// Registered under currentFileName, not under fileName, so the merged map replaces
				// the current name's entry.
				registerCache(currentFileName, cache);
				
				// The merged cache file lives in the app's private files directory.
				File file = getFileStreamPath(fileName);
				String absolutePath = file.getAbsolutePath();
				if(file.exists()) {
					// The deletion result is ignored; the not-found mark below keeps the file from
					// being merged again either way.
					new FileDeleteTask(new FileDeleteTask.Callback()
					{
						@Override
						public void onFinished(boolean success)
						{
						}
					}).execute(new String[]{absolutePath});
				}
				markNotFound(this, fileName);
				if(fileName.length() > 0 && cacheRegistry != null) {
					cacheRegistry.remove(fileName);
				}
				return true;
			}
		}
		return false;
	}
	
	private void removeDownloading(String url)
	{
		if(downloadingUrls != null) {
			downloadingUrls.remove(url);
			if(downloadingUrls.isEmpty()) {
				downloadingUrls = null;
			}
		}
	}
	
	/**
	 * Clamped at zero, so extra releases never push the count negative. Example: two downloads
	 * give a count of 2; the first DOWNLOADED drops it to 1 and the notification stays; the second
	 * drops it to 0, saves if anything changed, and removes the notification.
	 */
	private void releaseForeground()
	{
		foregroundCount = foregroundCount - 1;
		if(foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	
	/**
	 * Records a finished download in a cache file other than the current one. Cache file name, key
	 * and path must all be non-empty. The source extras are copied, so AUTOPLAY and
	 * AUTOPLAY_INTENT travel with the request.
	 */
	private void startUpdater(String cacheFileName, String key, String path, Intent sourceIntent)
	{
		if(cacheFileName != null && !cacheFileName.isEmpty()) {
			if(key != null && !key.isEmpty()) {
				if(path != null && !path.isEmpty()) {
					Intent updaterIntent = new Intent("com.valterio.lagu_syakir_daulay.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					if(sourceIntent != null) {
						updaterIntent.putExtras(sourceIntent.getExtras());
					}
					updaterIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
					updaterIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.KEY", key);
					updaterIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.PATH", path);
					ContextCompat.startForegroundService(this, updaterIntent);
				}
			}
		}
	}
	
	/**
	 * Example: "/data/x/song.mp3" gives "song.mp3". A backslash is looked for only when there is
	 * no forward slash; null gives "".
	 */
	private static String getFileName(String path)
	{
		if(path == null) {
			return "";
		}
		int separatorIndex = path.lastIndexOf('/');
		if(separatorIndex < 0) {
			separatorIndex = path.lastIndexOf('\\');
		}
		if(separatorIndex >= 0) {
			return path.substring(separatorIndex + 1);
		}
		return path;
	}
	
	/**
	 * Reacts only to broadcasts for savingFileName, so reports about older saves are ignored.
	 * Every outcome clears savingFileName and starts any pending load. Only SAVED stamps the save
	 * time, so after a failed save the cache still counts as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valterio.lagu_syakir_daulay.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Example: a change at 1000 and a save at 1500 make hasChangedSinceSave false
					// until the next status change.
					markSaved();
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.valterio.lagu_syakir_daulay.offline.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if ("com.valterio.lagu_syakir_daulay.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
				return;
			}
			if ("com.valterio.lagu_syakir_daulay.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}	
		
	/**
	 * Merge loads (MERGE_AND_DELETE) go to mergeAndDelete. Plain loads take effect only if their
	 * file is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valterio.lagu_syakir_daulay.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.valterio.lagu_syakir_daulay.offline.extra.MERGE_AND_DELETE", false)) {
						if (mergeAndDelete(fileName)) {
							markChanged();
							broadcastLoaded(fileName);
							return;
						}
					} else if (fileName.equals(currentFileName)) {
						// The name is registered by now, so selectCache adopts the registered map
						// and merges the current entries into it, unless both are the same object.
						selectCache(fileName, true);
						if (fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						// Loaded contents count as an unsaved change, so the next saveIfChanged
						// writes them.
						markChanged();
						broadcastLoaded(fileName);
						loadingFileName = "";
					}
				}
				return;
			}
			if ("com.valterio.lagu_syakir_daulay.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
				return;
			}
			if ("com.valterio.lagu_syakir_daulay.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FILENAME");
				// For merge loads the missing file is remembered, so loadAndMerge will not retry
				// it, and no error is broadcast.
				if (intent.getBooleanExtra("com.valterio.lagu_syakir_daulay.offline.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
					return;
				}
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
				return;
			}
			if ("com.valterio.lagu_syakir_daulay.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FILENAME");
				// Failures of merge loads are not broadcast.
				if (!intent.getBooleanExtra("com.valterio.lagu_syakir_daulay.offline.extra.MERGE_AND_DELETE", false)
						&& fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}
		
	/**
	 * isCurrentCache is true when the broadcast names the current cache file. Broadcasts for other
	 * files are still handled when the current map contains the url.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
			if ("com.valterio.lagu_syakir_daulay.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || cache.contains(url))) {
					String toPath = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.TO_PATH");
					cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
					addDownloading(url);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(EXTRA_FROM_URI, url);
					downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.valterio.lagu_syakir_daulay.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrentCache || cache.contains(url)) {
						String toPath = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.TO_PATH");
						cache.setDownloaded(url, true);
						cache.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
						if (intent.getBooleanExtra("com.valterio.lagu_syakir_daulay.offline.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.valterio.lagu_syakir_daulay.offline.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {

								}
							}
						}

						// Computed before removeDownloading, because removing the url changes what
						// isDownloading returns.
						boolean release = isCurrentCache || isDownloading(url);
						removeDownloading(url);
						broadcastDownloaded(url, toPath);
						if (release) {
							releaseForeground();
						}
					}
					// A download requested for another cache file is written into that file
					// through the updater. This can happen in addition to the update above when
					// the current map also contains the url.
					if (!isCurrentCache) {
						String toPath = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.TO_PATH");
						startUpdater(cacheFileName, url, toPath, intent);
					}
				}
				return;
			}

			if ("com.valterio.lagu_syakir_daulay.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || cache.contains(url))) {
					long progressBytes = intent.getLongExtra("com.valterio.lagu_syakir_daulay.offline.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.valterio.lagu_syakir_daulay.offline.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.TO_PATH");
					// The notification shows only the last path segment of the target path.
					String fileName = toPath != null ? getFileName(toPath) : "";
					Notification notification = getNotificationBuilder().setContentText(fileName)
							.setProgress((int) totalBytes, (int) progressBytes, false).build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

			if ("com.valterio.lagu_syakir_daulay.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || cache.contains(url))) {
					cache.setStatus(url, CacheItem.CacheStatus.CANCELLED);
					// A hold is given back only when one was taken for this url, or when the
					// broadcast belongs to the current cache.
					if (isCurrentCache || isDownloading(url)) {
						removeDownloading(url);
						releaseForeground();
					}
				}
				return;
			}

			if ("com.valterio.lagu_syakir_daulay.offline.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrentCache || cache.contains(url))) {
					cache.setStatus(url, CacheItem.CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.ERROR_MESSAGE");
					// The downloader's message is passed on when present; otherwise a generic
					// error with an empty EXTRA_FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						errorIntent.putExtra(EXTRA_FILE, url);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if (isCurrentCache || isDownloading(url)) {
						removeDownloading(url);
						releaseForeground();
					}
				}
			}
		}
	}

	/**
	 * Receives the results of startUpdater. Only URLs still tracked as downloading give back a
	 * foreground hold.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.valterio.lagu_syakir_daulay.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.PATH");
					if (intent.getBooleanExtra("com.valterio.lagu_syakir_daulay.offline.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.valterio.lagu_syakir_daulay.offline.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {

							}
						}
					}

					// A tracked key releases its hold after the broadcast; an untracked key is
					// only broadcast.
					if (isDownloading(key)) {
						removeDownloading(key);
						broadcastDownloaded(key, path);
						releaseForeground();
						return;
					}
					broadcastDownloaded(key, path);
				}
				return;
			}

			if ("com.valterio.lagu_syakir_daulay.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.KEY");
				// An untracked key takes no action, since no hold is outstanding for it.
				if (key != null && key.length() > 0 && isDownloading(key)) {
					removeDownloading(key);
					releaseForeground();
				}
				return;
			}

			if ("com.valterio.lagu_syakir_daulay.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.valterio.lagu_syakir_daulay.offline.extra.KEY");
				if (key != null && key.length() > 0 && isDownloading(key)) {
					removeDownloading(key);
					releaseForeground();
				}
			}
		}
	}

}
