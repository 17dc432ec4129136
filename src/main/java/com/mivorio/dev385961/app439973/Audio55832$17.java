/*
 * Fills the activity's track-info fields from a file or asset tag lookup and opens the info
 * dialog. Progress dialog 3 is removed, the finished lookup is dropped, and title and description
 * come from the item. Artist, album and genre come from the metadata, or are blanked when it is
 * null. The scroll offset and the pending item are then reset.
 */
package com.mivorio.dev385961.app439973;

final class Audio55832$17 implements MetadataListener {
    final AudioItem val$item;
    final Audio55832 this$0;

    Audio55832$17(Audio55832 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        this.this$0.removeDialog(3);
        Audio55832.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoGenre = metadata.genre;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
        }
        // Year is always cleared; this listener never takes it from metadata.
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio55832.access$5100(this.this$0);
        // This flag must be set before showDialog(2), because onPrepareDialog fills nothing while
        // it is false.
        this.this$0.showingTrackInfo = true;
        Audio55832.access$5500(this.this$0);
        // All track info fields are set before the dialog is shown.
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
