/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio55828$19 implements Runnable {
	final Audio55828 audio;

	Audio55828$19(final Audio55828 paramaudio) {
		super();
		this.audio = paramaudio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
