/*
 * Shows dialog 2 for one item with only its title and description. Artist, album, year and
 * shoutcast are left empty, and an analytics event labelled as an error is logged.
 */
package com.mivorio.dev385961.app439973;

final class Audio55849$18
        implements Runnable {

    Audio55849$18(Audio55849 audio55849, AudioItem audioitem) {
        activity = audio55849;
        mItem = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        // Unlike the metadata listener, this prepares the dialog before the fields are filled.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = mItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = mItem.description;
        activity.bindTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem mItem;
    final Audio55849 activity;
}
