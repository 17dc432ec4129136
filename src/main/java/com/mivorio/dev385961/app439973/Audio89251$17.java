/*
 * Fills the owner's track-info fields from media metadata for one item and shows dialog 2, after
 * removing dialog 3 and any pending track-info request.
 */
package com.mivorio.dev385961.app439973;

final class Audio89251$17 implements MetadataListener {
	final Audio89251 owner;
	final AudioItem item;

	Audio89251$17(Audio89251 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		owner.removeDialog(3);
		Audio89251.dismissPendingTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year, so values from an earlier item are not
		// shown.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio89251.refreshTrackInfoViews(owner);
		// The flag is set and the dialog prepared only after the views are refreshed; then the
		// dialog is shown and an analytics event records the metadata source.
		owner.showingTrackInfo = true;
		Audio89251.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

};
