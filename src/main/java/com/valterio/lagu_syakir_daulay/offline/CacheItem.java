/*
 * Mutable record of one cached url, held by AudioCacheMap and copied between maps through copy.
 */
package com.valterio.lagu_syakir_daulay.offline;

/**
 * One url of an AudioCacheMap: the name of its file in the cache directory, whether that file
 * is downloaded, the download progress and the status.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String fileName = "";
	public boolean downloaded;
	public int progress;
	public CacheStatus status = CacheStatus.READY;

	/**
	 * A new object on each call, so a caller changing it never touches a shared instance.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}

	CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.fileName = fileName;
		item.downloaded = downloaded;
		item.progress = progress;
		item.status = status;
		return item;
	}
}
