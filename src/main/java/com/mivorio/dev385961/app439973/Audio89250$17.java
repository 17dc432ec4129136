/*
 * Listener that fills the owner's track-info fields for the selected item from media metadata,
 * then opens dialog 2. Title and description always come from the item; artist, album and year
 * come from the metadata.
 */
package com.mivorio.dev385961.app439973;

final class Audio89250$17 implements MetadataListener {
		private final Audio89250 owner;

		Audio89250$17(final Audio89250 audio89250,
				final AudioItem selected) {
			owner = audio89250;
			item = selected;
		}
		
		private final AudioItem item;

		// - MetadataListener interface
		@Override
		public final void onMetadata(MediaMetadata mm) {
			owner.removeDialog(3);
			owner.hideLoadingState();			
			owner.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year set to empty
			// strings rather than kept from an earlier track.
			if (mm != null) {
				owner.trackInfoArtist = mm.artist;
				owner.trackInfoAlbum = mm.album;
				owner.trackInfoYear = mm.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// Shoutcast text is cleared on both branches.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
		
	}
