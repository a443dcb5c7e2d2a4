package com.valterio.lagu_syakir_daulay.offline;

final class Audioplayer_1589009316_89c556bca5$18 implements Runnable {
	final Audioplayer_1589009316_89c556bca5 outer;
	final AudioItem item;

	Audioplayer_1589009316_89c556bca5$18(
			Audioplayer_1589009316_89c556bca5 outer, AudioItem audioItem) {
		this.outer = outer;
		this.item = audioItem;
	}

	@Override
	public void run()
	{
		this.outer.removeDialog(3);
		Audioplayer_1589009316_89c556bca5.access$4500(this.outer);

		Audioplayer_1589009316_89c556bca5.access$4700(this.outer);
		this.outer.infoTitle = this.item.title;
		// Only the title and url are known here. The other fields are cleared so values from an
		// earlier track are not shown.
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.url;

		Audioplayer_1589009316_89c556bca5.access$4300(this.outer);
		this.outer.infoReady = true;
		this.outer.showDialog(2);
	}
}
