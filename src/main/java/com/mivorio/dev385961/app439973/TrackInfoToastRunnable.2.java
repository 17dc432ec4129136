package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
	final Audio55828 audio;

	TrackInfoToastRunnable(final Audio55828 paramaudio) {
		super();
		this.audio = paramaudio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
