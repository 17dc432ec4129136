/*
 * Shows the track-info dialog with only the item's title and description, clearing every metadata
 * field, and logs the event as an AssetFileDescriptor error.
 */
package com.mivorio.dev385961.app439973;

final class Audio89248$18 implements Runnable {
    final Audio89248 owner;
    final AudioItem item;

    Audio89248$18(Audio89248 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoProgress();
        // Here the dialog is prepared before the fields are set; refreshTrackInfoViews afterwards
        // pushes the new values into the views.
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
