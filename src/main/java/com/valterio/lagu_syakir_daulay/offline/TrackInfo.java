/*
 * Reads an ID3v1 tag from the end of an audio file and returns its artist, album and year as
 * trimmed Latin-1 strings.
 */
package com.valterio.lagu_syakir_daulay.offline;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album and year of a track, from the ID3v1 tag in the last 128 bytes of its file.
 */
public class TrackInfo
{
	private static final int TAG_SIZE = 128;

	public final String artist;
	public final String album;
	public final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Null when the file has no ID3v1 tag.
	 */
	static TrackInfo read(String path) throws IOException
	{
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			// A file shorter than 128 bytes cannot hold a tag.
			if(file.length() < TAG_SIZE) {
				return null;
			}
			byte[] tag = new byte[TAG_SIZE];
			file.seek(file.length() - TAG_SIZE);
			file.readFully(tag);
			// The block counts as a tag only when its first three bytes read "TAG".
			if(!"TAG".equals(field(tag, 0, 3))) {
				return null;
			}
			// Title 3-32, artist 33-62, album 63-92, year 93-96.
			return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
		}
	}

	// The text up to the first NUL, without the spaces that pad it.
	private static String field(byte[] tag, int offset, int length)
	{
		int end = offset;
		while(end < offset + length && tag[end] != 0) {
			end++;
		}
		// ISO-8859-1 maps each byte to one char, so decoding never fails; "Abc" followed by NULs
		// gives "Abc", and "Abc  " padded with spaces also gives "Abc".
		return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
	}
}
