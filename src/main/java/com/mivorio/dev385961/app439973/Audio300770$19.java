/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio300770$19 implements Runnable {
	Audio300770$19(Audio300770 audio) {
		outer = audio;
	}
	final Audio300770 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
