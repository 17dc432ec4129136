/*
 * Handles metadata for an item: closes the waiting dialog, fills the track-info fields from the
 * item and the metadata, refreshes the views, then shows the track-info dialog and logs an
 * analytics event.
 */
package com.mivorio.dev385961.app439973;

final class Audio89249$17 implements MetadataListener 
{
	final AudioItem item;
	final Audio89249 audio;
	
	Audio89249$17(final Audio89249 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final MediaMetadata metadataItem)
	{
		// dialog 3: waiting for track info
		audio.removeDialog(3);

		Audio89249.dismissPendingTrackInfo(audio);
		
		audio.trackInfoTitle = item.title;
		if( metadataItem != null )
		{
			audio.trackInfoArtist = metadataItem.artist;
			audio.trackInfoAlbum = metadataItem.album;
			audio.trackInfoYear = metadataItem.year;
		}
		else
		{
			audio.trackInfoArtist = ""; //$NON-NLS-1$
			audio.trackInfoAlbum = ""; //$NON-NLS-1$
			audio.trackInfoYear = ""; //$NON-NLS-1$
		}
		// This path has no Shoutcast data, so any earlier Shoutcast text is cleared.
		audio.trackInfoShoutcast = ""; //$NON-NLS-1$
		audio.trackInfoDescription = item.description;
		Audio89249.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio89249.prepareTrackInfoDialog(audio);
		// dialog 2: track info
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
