/*
 * Closes the waiting-for-track-info dialog and shows a long toast saying that track info could not
 * be retrieved.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio89249$19 implements Runnable
{
	final Audio89249 audio;

	Audio89249$19(final Audio89249 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// dialog 3: waiting for track info
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
