/*
 * Immutable record of one playlist track: its url, which keys the cache, the title and description
 * shown in the list, and a type.
 */
package com.valterio.lagu_syakir_daulay.offline;

/**
 * One track of a playlist.
 */
public class AudioItem
{
	public final String url;
	public final String title;
	// The playlist's descriptions name the singer.
	public final String description;
	public final String type;

	public AudioItem(String url, String title, String description, String type)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
