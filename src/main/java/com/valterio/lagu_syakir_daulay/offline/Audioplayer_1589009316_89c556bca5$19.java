package com.valterio.lagu_syakir_daulay.offline;

import android.widget.Toast;

import com.valterio.lagu_syakir_daulay.R;

final class Audioplayer_1589009316_89c556bca5$19 implements Runnable {
	final Audioplayer_1589009316_89c556bca5 outer;

	Audioplayer_1589009316_89c556bca5$19(Audioplayer_1589009316_89c556bca5 outer) {
		this.outer = outer;
	}

	@Override
	public void run()
	{
		this.outer.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
