/*
 * Fills the outer object's track-info fields from an item and its MediaMetadata, blanking artist,
 * album and year when the metadata is null. It then formats the fields, saves the queued seek
 * position, replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package com.mivorio.dev385961.app439973;

final class Audio55854$17 implements MetadataListener
{
	final Audio55854 outer;
	final AudioItem item;

	Audio55854$17(Audio55854 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata meta)
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;
		if (meta != null)
		{
			outer.trackInfoArtist = meta.artist;
			outer.trackInfoAlbum = meta.album;
			outer.trackInfoYear = meta.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";                  
		outer.trackInfoDescription = item.description;

		outer.formatTrackInfo();

		outer.showingTrackInfo = true;
		outer.saveQueuedSeekPosition();
		outer.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
