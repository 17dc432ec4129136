/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio89251$19 implements Runnable {
	final Audio89251 owner;

	Audio89251$19(Audio89251 owner) {
		this.owner = owner;
	}


	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
