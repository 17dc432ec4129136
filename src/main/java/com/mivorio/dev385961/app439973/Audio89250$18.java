/*
 * Runnable that opens dialog 2 for the selected item showing only its title and description,
 * clearing artist, album, year and Shoutcast text; its analytics label marks the
 * AssetFileDescriptor error path.
 */
package com.mivorio.dev385961.app439973;

final class Audio89250$18 implements Runnable {
		private final Audio89250 owner;

		Audio89250$18(Audio89250 audio89250, final AudioItem selected) {
			owner = audio89250;
			item = selected;
		}
		
		private final AudioItem item;
		
		@Override public final void run() {
			owner.removeDialog(3);
            owner.hideLoadingState();
            // Here the dialog is prepared before the fields are set, the reverse of the order used
            // by the metadata listener.
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

	}
