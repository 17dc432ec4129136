/*
 * Fallback when metadata cannot be read through an AssetFileDescriptor. It shows the track info
 * dialog with only the item's title and description, leaves the other fields empty, and logs that
 * case separately in analytics.
 */
package com.mivorio.dev385961.app439973;

final class Audio89212$18 implements Runnable
{
	final Audio89212 audio;
	final AudioItem item;
	
	Audio89212$18(Audio89212 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Close the track info progress dialog.
		audio.removeDialog(3);
		audio.cancelAnyFutureCloseDialogTask();
		audio.clearTrackInfoRequest();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.unsubscribeTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
