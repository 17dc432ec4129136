/*
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * Shoutcast fields, after removing dialog 3; the analytics label records the error case.
 */
package com.mivorio.dev385961.app439973;

final class Audio89251$18 implements Runnable {
	final Audio89251 owner;
	final AudioItem item;

	Audio89251$18(Audio89251 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio89251.dismissPendingTrackInfo(owner);
		// Here the dialog is prepared before the fields are set, unlike the metadata listener,
		// which prepares it after refreshing the views.
		Audio89251.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio89251.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
