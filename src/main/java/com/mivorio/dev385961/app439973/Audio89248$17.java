/*
 * Fills the owner's track-info fields once media metadata arrives for one item, then closes dialog
 * 3 and shows the track-info dialog, logging the source as MediaMetadata.
 */
package com.mivorio.dev385961.app439973;

final class Audio89248$17 implements MetadataListener {
    final Audio89248 owner;
    final AudioItem item;

    Audio89248$17(Audio89248 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        owner.removeDialog(3);
        owner.stopTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year blanked so values from
        // a previously shown item are overwritten.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
