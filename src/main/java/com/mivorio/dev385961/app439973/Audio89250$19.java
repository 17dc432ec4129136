/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio89250$19 implements Runnable {
		private final Audio89250 owner;

		Audio89250$19(Audio89250 audio89250) {
			owner = audio89250;
		}

		@Override public final void run() {
			owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
        }
		
	}
