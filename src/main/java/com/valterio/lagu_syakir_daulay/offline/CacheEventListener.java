/*
 * Callback types for cache status changes, which AudioCacheMap calls outside its lock.
 */
package com.valterio.lagu_syakir_daulay.offline;

/**
 * Implemented by what keeps an AudioCacheMap, to be told of its items' status changes.
 */
public interface CacheEventListener
{
	interface StatusCallback
	{
		void onStatusChanged(String url, CacheItem.CacheStatus status);
	}
}
