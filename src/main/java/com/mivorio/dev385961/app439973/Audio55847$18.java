/*
 * Shows track info with only the item's title and description, blanking the other fields. Unlike
 * the metadata path, it prepares the dialog before it fills the fields, then updates the views and
 * shows dialog 2.
 */
package com.mivorio.dev385961.app439973;

final class Audio55847$18 implements Runnable {
	final Audio55847 activity;
	final AudioItem item;

	Audio55847$18(Audio55847 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio55847.clearTrackInfo(activity);
		Audio55847.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio55847.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
