/*
 * Holds one audio url, the value TrackLookup passes to onDownloadable.
 */
package com.valterio.lagu_syakir_daulay.offline;

/**
 * The url that serves a track's audio, as TrackLookup found it.
 */
public class Downloadable
{
	public final String url;

	public Downloadable(String url)
	{
		this.url = url;
	}
}
