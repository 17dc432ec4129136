/*
 * Fills the owner's track-info fields for one track from its media metadata, then swaps dialog 3
 * for dialog 2 and records an analytics event. When the metadata is null, artist, album and year
 * are blanked instead.
 */
package com.mivorio.dev385961.app439973;

final class Audio89247$17 implements MetadataListener {
    Audio89247$17(Audio89247 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public void onMetadata(MediaMetadata metaData) {
        owner.removeDialog(3);
        owner.fixTrackInfoView();
        owner.trackInfoTitle = track.title;
        if (metaData != null) {
            owner.trackInfoArtist = metaData.artist;
            owner.trackInfoAlbum = metaData.album;
            owner.trackInfoYear = metaData.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared on both branches.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // Updated only after every field is set, so the view shows this track's values before the
        // dialog opens.
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio89247 owner;
    final AudioItem track;
}
