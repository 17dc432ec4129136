/*
 * Shows the track-info dialog with only the item's title and description, blanking every metadata
 * field. It follows the same steps as the metadata listener, except that prepareTrackInfoDialog
 * runs before the fields are set and the analytics label marks it as an error case.
 */
package com.mivorio.dev385961.app439973;

final class Audio89249$18 implements Runnable
{
	final AudioItem item;
	final Audio89249 audio;
	
	Audio89249$18(final Audio89249 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// dialog 3: waiting for track info
		audio.removeDialog(3);
		Audio89249.dismissPendingTrackInfo(audio);
		Audio89249.prepareTrackInfoDialog(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio89249.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		// dialog 2: track info
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
