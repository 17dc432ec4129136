package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable
{
	final Audio55854 outer;

	TrackInfoToastTask(Audio55854 outer)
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
