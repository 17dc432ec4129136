package com.mivorio.dev385961.app439973;

/**
 * Fills the track info fields from the metadata and shows dialog 2.
 */
final class MetadataTrackInfoListener implements MetadataListener {

    final Audio55696 audio;
    final AudioItem track;

    MetadataTrackInfoListener(Audio55696 audio, AudioItem track) {
        super();
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is closed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio55696.resetTrackInfoState(MetadataTrackInfoListener.this.audio);
        MetadataTrackInfoListener.this.audio.trackInfoTitle = this.track.title;
        // Null metadata gives empty strings rather than null, so the views show blanks.
        if (metadata != null) {
            MetadataTrackInfoListener.this.audio.trackInfoArtist = metadata.artist;
            MetadataTrackInfoListener.this.audio.trackInfoAlbum = metadata.album;
            MetadataTrackInfoListener.this.audio.trackInfoYear = metadata.year;
        } else {
            MetadataTrackInfoListener.this.audio.trackInfoArtist = "";
            MetadataTrackInfoListener.this.audio.trackInfoAlbum = "";
            MetadataTrackInfoListener.this.audio.trackInfoYear = "";
        }

        MetadataTrackInfoListener.this.audio.trackInfoShoutcast = "";
        MetadataTrackInfoListener.this.audio.trackInfoDescription = this.track.description;
        // The views are updated and the flag is set before the dialog is prepared and shown.
        Audio55696.updateTrackInfoViews(MetadataTrackInfoListener.this.audio);
        MetadataTrackInfoListener.this.audio.showingTrackInfo = true;
        Audio55696.prepareTrackInfoDialog(MetadataTrackInfoListener.this.audio);
        MetadataTrackInfoListener.this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
