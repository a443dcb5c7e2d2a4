/*
 * Callback through which the tag info for a cached track is delivered.
 */
package com.valterio.lagu_syakir_daulay.offline;

/**
 * Told the tag info of a cached track, or null when its file has no tag.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo trackInfo);
}
