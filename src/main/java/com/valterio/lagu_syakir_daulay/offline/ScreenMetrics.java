/*
 * Gathers the two inputs for choosing grid columns: the adaptive-columns setting from the default
 * shared preferences, and the display's shorter side.
 */
package com.valterio.lagu_syakir_daulay.offline;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class ScreenMetrics
{
	// The key of the CustomCheckboxPreference in res/xml/preferences.xml.
	static final String KEY_ADAPTIVE_COLUMNS = "adaptive_columns";

	private ScreenMetrics()
	{
	}

	/**
	 * The settings checkbox: on (the default) lets ColumnGridLayoutManager pick the number of
	 * columns from the width, off keeps the minimum.
	 */
	static boolean useAdaptiveColumns(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADAPTIVE_COLUMNS, true);
	}

	/**
	 * The display's shorter side in pixels.
	 */
	static int getReferenceWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The minimum is the same in portrait and landscape, e.g. 1080 for a 1080x1920 display in
		// either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
