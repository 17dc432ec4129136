/*
 * Replaces dialog 3 with dialog 2, showing the item's title and description as track info, and
 * logs an analytics event.
 */
package com.mivorio.dev385961.app439973;

final class Audio55832$18 implements Runnable {
    final AudioItem val$item;
    final Audio55832 this$0;

    Audio55832$18(Audio55832 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);

        Audio55832.access$5300(this.this$0);

        Audio55832.access$5500(this.this$0);

        this.this$0.trackInfoTitle = this.val$item.title;
        // Blanked so that values from an earlier track do not appear.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        Audio55832.access$5100(this.this$0);

        // Set before the dialog opens.
        this.this$0.showingTrackInfo = true;

        this.this$0.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
