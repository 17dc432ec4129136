/*
 * Fills an Audio55696's track-info fields from a finished tag lookup, closes the progress dialog
 * (id 3) and opens the info dialog (id 2). With null tags, artist, album and year become empty
 * strings. The title and description always come from the track itself.
 */
package com.mivorio.dev385961.app439973;

final class Audio55696$17 implements MetadataListener {

    final Audio55696 audio;
    final AudioItem track;

    Audio55696$17(Audio55696 audio, AudioItem track) {
        super();
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        this.audio.removeDialog(3);
        // Through the static helpers this clears infoTask and pendingItem and sets the scroll back
        // to 0, so the lookup counts as finished.
        Audio55696.resetTrackInfoState(Audio55696$17.this.audio);
        Audio55696$17.this.audio.trackInfoTitle = this.track.title;
        if (metadata != null) {
            Audio55696$17.this.audio.trackInfoArtist = metadata.artist;
            Audio55696$17.this.audio.trackInfoAlbum = metadata.album;
            Audio55696$17.this.audio.trackInfoYear = metadata.year;
        } else {
            Audio55696$17.this.audio.trackInfoArtist = "";
            Audio55696$17.this.audio.trackInfoAlbum = "";
            Audio55696$17.this.audio.trackInfoYear = "";
        }

        Audio55696$17.this.audio.trackInfoShoutcast = "";
        Audio55696$17.this.audio.trackInfoDescription = this.track.description;
        Audio55696.updateTrackInfoViews(Audio55696$17.this.audio);
        Audio55696$17.this.audio.showingTrackInfo = true;
        Audio55696.prepareTrackInfoDialog(Audio55696$17.this.audio);
        Audio55696$17.this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
