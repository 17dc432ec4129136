/*
 * Fills the activity's track info fields from media metadata for one item, removes dialog 3 and
 * shows dialog 2. Null metadata blanks artist, album and year, while the title and description
 * always come from the item; the views are updated before the dialog is prepared.
 */
package com.mivorio.dev385961.app439973;

final class Audio55847$17 implements MetadataListener {
	final Audio55847 activity;
	final AudioItem item;

	Audio55847$17(Audio55847 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		activity.removeDialog(3);
		Audio55847.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio55847.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio55847.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
