/*
 * Runnable that clears dialog 3, fills the track-info fields from the item's title and description
 * with the rest blank, shows dialog 2 and records an analytics event.
 */
package com.mivorio.dev385961.app439973;

final class Audio55828$18 implements Runnable {
	final Audio55828 audio;
	final AudioItem item;

	Audio55828$18(final Audio55828 paramaudio, final AudioItem paramitem) {
		super();
		this.audio = paramaudio;
		this.item = paramitem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio55828.access$5300(audio);
		Audio55828.access$5500(audio);
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		Audio55828.access$5100(audio);
		// The flag is set before showDialog(2), so code reacting to the dialog sees track info as
		// showing.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
