/*
 * Keeps the per-url records of the audio downloads in a LinkedHashMap ordered by access, so once
 * the size passes maxSize the least recently used item is evicted and its file removed from the
 * Music folder. The setters create an item on first use through getOrAdd. Status changes go out to
 * statusCallback, and evictions go to deleteCallback. toJson and fromJson carry the map to and
 * from the JSON that the loader and saver services store, and merge folds in another map's items.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files by url, in the order of use. It keeps at most maxSize items: past that
 * the eldest is dropped and its file deleted. The services read and write it on their own
 * threads, so every method is synchronized.
 */
public class AudioCacheMap
{
	public interface DeleteCallback
	{
		void onDeleted(String url, String path, boolean success);
	}

	/**
	 * Built with maxSize 0, so anything put into it is evicted at once; its fileName is still ""
	 * at that point, so no file is touched.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteCallback deleteCallback;
	public CacheEventListener.StatusCallback statusCallback;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback)
	{
		this.deleteCallback = deleteCallback;
		// The true flag orders entries by access, so get in getItem, isCached and getPath moves a
		// url to the newest end, while containsKey and iteration do not. Example with maxSize 2:
		// put a, put b, get a, put c evicts b.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if(size() <= maxSize) {
					return false;
				}
				String fileName = eldest.getValue().fileName;
				// An item that never got a file name has nothing on disk, so it is dropped without
				// a callback.
				if(fileName.length() > 0) {
					File file = new File(getDirectory(), fileName);
					// A file that is already gone counts as deleted, so success is false only when
					// delete fails on an existing file.
					boolean success = !file.exists() || file.delete();
					if(AudioCacheMap.this.deleteCallback != null) {
						AudioCacheMap.this.deleteCallback.onDeleted(eldest.getKey(), file.getPath(), success);
					}
				}
				return true;
			}
		};
	}

	/**
	 * The app's folder under the public Music directory.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "lagu_syakir_daulay").getPath();
	}

	/**
	 * Not synchronized itself; every caller holds the lock. A new item may evict the eldest one at
	 * once.
	 */
	private CacheItem getOrAdd(String url)
	{
		CacheItem item = items.get(url);
		if(item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	public synchronized boolean contains(String url)
	{
		return items.containsKey(url);
	}

	public synchronized CacheItem getItem(String url)
	{
		CacheItem item = items.get(url);
		// An unknown url gets a fresh empty item, so callers need no null check and changes to it
		// never reach the map; a known url gives the live item.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String url)
	{
		CacheItem item = items.get(url);
		return item != null && item.downloaded;
	}

	public synchronized CacheItem.CacheStatus getStatus(String url)
	{
		return getItem(url).status;
	}

	public void setStatus(String url, CacheItem.CacheStatus status)
	{
		boolean changed;
		synchronized(this) {
			CacheItem item = getOrAdd(url);
			// changed lets the callback fire only on a real transition, so setting the same status
			// twice notifies once.
			changed = item.status != status;
			item.status = status;
		}
		// Told outside the lock, as the callback broadcasts.
		CacheEventListener.StatusCallback callback = statusCallback;
		if(changed && callback != null) {
			callback.onStatusChanged(url, status);
		}
	}

	public synchronized void setProgress(String url, int progress)
	{
		getOrAdd(url).progress = progress;
	}

	public void setProgressAndStatus(String url, int progress, CacheItem.CacheStatus status)
	{
		// These are two separate lock holds, so another thread can see the new progress with the
		// old status in between.
		setProgress(url, progress);
		setStatus(url, status);
	}

	public synchronized void setDownloaded(String url, boolean downloaded)
	{
		getOrAdd(url).downloaded = downloaded;
	}

	public synchronized void setFileName(String url, String fileName)
	{
		getOrAdd(url).fileName = fileName;
	}

	/**
	 * The directory plus the item's file name; "" when the url has no file.
	 */
	public synchronized String getPath(String url)
	{
		CacheItem item = items.get(url);
		if(item == null || item.fileName.length() == 0) {
			return "";
		}
		return new File(getDirectory(), item.fileName).getPath();
	}

	/**
	 * The file beside the item's path that FileDownloader writes first.
	 */
	public String getTempPath(String url)
	{
		String path = getPath(url);
		return path.length() > 0 ? path + ".tmp" : "";
	}

	/**
	 * A name from the url's last segment that no other item uses: "song.mp3", else "song-1.mp3",
	 * "song-2.mp3"...
	 */
	public synchronized String createFileName(String url)
	{
		// Strips the query and fragment, then keeps the last path segment: a url ending in
		// /song.mp3?v=2 gives song.mp3, and one ending in a slash gives "" and so audio.
		String name = url.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		if(name.length() == 0) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading-dot name such as .mix whole as the base, with no extension.
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		String fileName = name;
		// Tries song.mp3, then song-1.mp3, song-2.mp3 and so on until no other url's item has that
		// name.
		for(int i = 1; isFileNameUsed(url, fileName); i++) {
			fileName = base + "-" + i + extension;
		}
		return fileName;
	}

	private boolean isFileNameUsed(String url, String fileName)
	{
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// The url's own item is skipped, so asking again for a url that already holds song.mp3
			// returns song.mp3.
			if(!entry.getKey().equals(url) && entry.getValue().fileName.equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the items it lacks from other.
	 */
	public void merge(AudioCacheMap other)
	{
		// Items are copied under other's lock and inserted under this one, so the two locks are
		// never held at once and the two maps share no item objects.
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		synchronized(other) {
			for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized(this) {
			for(Map.Entry<String, CacheItem> entry : copies.entrySet()) {
				// Existing items win. New ones are added as newest and may evict eldest items
				// along with their files.
				if(!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	public synchronized String toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject itemJson = new JSONObject();
			itemJson.put("fileName", item.fileName);
			itemJson.put("downloaded", item.downloaded);
			itemJson.put("progress", item.progress);
			// Stored by enum name, which fromJson reads back through valueOf; an unknown name
			// makes valueOf throw IllegalArgumentException.
			itemJson.put("status", item.status.name());
			json.put(entry.getKey(), itemJson);
		}
		return json.toString();
	}

	public static AudioCacheMap fromJson(String text, int maxSize) throws JSONException
	{
		// There is no deleteCallback here, yet eviction while parsing still deletes files when the
		// JSON holds more items than maxSize.
		AudioCacheMap map = new AudioCacheMap(maxSize, null);
		JSONObject json = new JSONObject(text);
		Iterator<String> urls = json.keys();
		while(urls.hasNext()) {
			String url = urls.next();
			JSONObject itemJson = json.getJSONObject(url);
			CacheItem item = new CacheItem();
			item.fileName = itemJson.getString("fileName");
			item.downloaded = itemJson.getBoolean("downloaded");
			item.progress = itemJson.getInt("progress");
			item.status = CacheItem.CacheStatus.valueOf(itemJson.getString("status"));
			// Put directly, bypassing getOrAdd; items enter in the order json.keys() yields them.
			map.items.put(url, item);
		}
		return map;
	}
}
