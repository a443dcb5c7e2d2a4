package com.valterio.lagu_syakir_daulay.offline;

final class Audioplayer_1589009316_89c556bca5$16 implements TrackLookup.Listener {
	final Audioplayer_1589009316_89c556bca5 outer;
	final AudioItem item;

	Audioplayer_1589009316_89c556bca5$16(
			Audioplayer_1589009316_89c556bca5 outer, AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public void onDownloadable(Downloadable downloadable)
	{
		Audioplayer_1589009316_89c556bca5.access$2900(this.outer, this.item, downloadable);
	}

	@Override
	public void onStatus(String artist, int resultCode)
	{
		// The artist is kept in pendingArtist only for result codes -3 and -1; other codes are
		// ignored.
		if ((resultCode == -3) || (resultCode == -1))
			this.outer.pendingArtist = artist;
	}
}
