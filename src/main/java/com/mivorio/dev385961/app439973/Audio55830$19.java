/*
 * Removes the outer object's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio55830$19 implements java.lang.Runnable {

	final Audio55830 outer;
	
	Audio55830$19(Audio55830 audio) {
		this.outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		android.widget.Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
