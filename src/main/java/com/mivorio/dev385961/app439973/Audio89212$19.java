/*
 * Closes the track info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio89212$19 implements Runnable
{
	final Audio89212 audio;
	
	Audio89212$19(Audio89212 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		// Close the track info progress dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
