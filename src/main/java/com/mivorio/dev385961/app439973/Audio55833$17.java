/*
 * Metadata callback that rebuilds the track info dialog for one item: it removes dialog 3, fills
 * the fields from the item and the metadata, and shows dialog 2. When the metadata is null,
 * artist, album and year are set to empty strings.
 */
package com.mivorio.dev385961.app439973;

final class Audio55833$17 implements MetadataListener {
    final AudioItem item;

	final Audio55833 activity;
	
	Audio55833$17(Audio55833 activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		activity.removeDialog(3);
		Audio55833.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else{
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
		activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
		Audio55833.fillTrackInfoFields(activity);
		activity.showingTrackInfo = true;
        Audio55833.clearTrackInfo(activity);
		activity.showDialog(2);

		// The "MediaMetadata" label separates this path from the AssetFileDescriptor error
		// fallback.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
