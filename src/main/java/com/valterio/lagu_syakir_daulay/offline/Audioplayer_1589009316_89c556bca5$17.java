package com.valterio.lagu_syakir_daulay.offline;

final class Audioplayer_1589009316_89c556bca5$17 implements TrackInfoListener {
	final Audioplayer_1589009316_89c556bca5 outer;
	final AudioItem item;

	Audioplayer_1589009316_89c556bca5$17(
			Audioplayer_1589009316_89c556bca5 outer, AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Audioplayer_1589009316_89c556bca5.access$4500(this.outer);
		this.outer.infoTitle = this.item.title;
		// If trackInfo is null, artist, album and year get empty strings, never null.
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoYear = trackInfo.year;
		}
		else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.url;

		Audioplayer_1589009316_89c556bca5.access$4300(this.outer);
		// infoReady is set only after every info field is filled, just before the dialog is shown.
		this.outer.infoReady = true;

		Audioplayer_1589009316_89c556bca5.access$4700(this.outer);
		this.outer.showDialog(2);
	}
}
