/*
 * Shows the track info dialog for one item once metadata arrives. It closes dialog 3 and cancels
 * any pending close task, fills the track info fields from the item and metadata, clears the
 * Shoutcast field, unsubscribes and clears the request, then shows dialog 2 and logs an analytics
 * event.
 */
package com.mivorio.dev385961.app439973;

final class Audio89212$17 implements MetadataListener
{
	final Audio89212 audio;
	final AudioItem item;
	
	Audio89212$17(Audio89212 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(MediaMetadata trackInfo)
	{
		// Close the track info progress dialog.
		audio.removeDialog(3);
		audio.cancelAnyFutureCloseDialogTask();
		audio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values from an earlier track do not
		// show.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.unsubscribeTrackInfo();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoRequest();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
