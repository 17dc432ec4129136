/*
 * Shows track info for one item from its title and description alone, blanking the other fields,
 * and replaces dialog 3 with info dialog 2.
 */
package com.mivorio.dev385961.app439973;

final class Audio55854$18 implements Runnable
{
	final Audio55854 outer;
	final AudioItem item;

	Audio55854$18(Audio55854 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.saveQueuedSeekPosition();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";                  
		outer.trackInfoDescription = item.description;
		// Runs only after all six fields are set, so it reads this item's values.
		outer.formatTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);

		// The label records that track info came from the error path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
