/*
 * Lists the states a playlist moves through while loading, expanding and saving, each with its
 * error or cancel outcome.
 */
package com.valterio.lagu_syakir_daulay.offline;

/**
 * The status a PlaylistManager is in. Its name is stored in the preferences and sent in the
 * STATUS extra of the broadcasts.
 */
public enum LoadStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
