/*
 * Fallback that shows track info for one item using only its title and description: it blanks the
 * artist, album, year and Shoutcast fields, shows dialog 2, and records an analytics event
 * labelled as an AssetFileDescriptor error.
 */
package com.mivorio.dev385961.app439973;

final class Audio55833$18 implements Runnable {
    final AudioItem item;

	final Audio55833 activity;
	
	Audio55833$18(Audio55833 activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio55833.prepareTrackInfoDialog(activity);
        // Here clearing happens before the fields are assigned.
        Audio55833.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
		Audio55833.fillTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
