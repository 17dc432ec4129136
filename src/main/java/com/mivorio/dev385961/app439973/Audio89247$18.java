/*
 * Shows the track-info dialog with only the track's title and description, with every other field
 * blank. It then records an analytics event labelled as an error.
 */
package com.mivorio.dev385961.app439973;

final class Audio89247$18 implements Runnable {
    Audio89247$18(Audio89247 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.fixTrackInfoView();
        // Refreshed here before the fields are reset; updateTrackInfoView below applies the new
        // values.
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.updateTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio89247 owner;
    final AudioItem track;
}
