/*
 * Fills the outer activity's track info fields from media metadata for one item and then opens
 * dialog 2. When the metadata is null, artist, album and year are set to empty strings instead of
 * being read.
 */
package com.mivorio.dev385961.app439973;

final class Audio300770$17 implements MetadataListener {
	Audio300770$17(Audio300770 audio, AudioItem audioItem) {
		this.outer = audio;
		item = audioItem;
	}
	final AudioItem item;
	final Audio300770 outer;

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		// Dismisses dialog 3 and clears the running task before the results are stored.
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll offset is reset to 0 for each new item.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingTrackInfoItem = null;
		outer.showDialog(2);
		// The analytics label records that this display came from MediaMetadata.
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
