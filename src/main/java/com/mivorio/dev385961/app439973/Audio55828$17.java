/*
 * Handles the result of a tag lookup for one item: removes dialog 3, fills the Audio55828
 * track-info fields, shows dialog 2, then logs an analytics event.
 */
package com.mivorio.dev385961.app439973;

final class Audio55828$17 implements MetadataListener {
	final Audio55828 audio;
	final AudioItem item;

	Audio55828$17(final Audio55828 paramaudio, final AudioItem paramitem) {
		super();
		this.audio = paramaudio;
		this.item = paramitem;
	}

	@Override
	public final void onMetadata(final MediaMetadata metadata) {
		audio.removeDialog(3);
		Audio55828.access$5300(audio);
		audio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so no values from an earlier track remain.
		if(metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is cleared whatever the result.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		Audio55828.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio55828.access$5500(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
