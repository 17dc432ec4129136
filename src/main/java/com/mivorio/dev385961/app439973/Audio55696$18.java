/*
 * Replaces the track info dialog with one built only from the track's own title and description,
 * blanking the artist, album, year and Shoutcast fields.
 */
package com.mivorio.dev385961.app439973;

final class Audio55696$18 implements Runnable {

    final Audio55696 audio;
    final AudioItem track;

    Audio55696$18(Audio55696 audio, AudioItem track) {
        super();
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown, and the fields are set before
        // updateTrackInfoViews so the views show these values; the analytics event is logged last.
        this.audio.removeDialog(3);
        Audio55696.resetTrackInfoState(this.audio);
        Audio55696.prepareTrackInfoDialog(this.audio);
        this.audio.trackInfoTitle = this.track.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.track.description;
        Audio55696.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
