/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio55833$19 implements Runnable {
	final Audio55833 activity;
	
	Audio55833$19(Audio55833 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
