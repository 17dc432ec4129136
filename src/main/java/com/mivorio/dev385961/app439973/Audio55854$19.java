/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, changing no
 * other state.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio55854$19 implements Runnable
{
	final Audio55854 outer;

	Audio55854$19(Audio55854 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

	}

}
