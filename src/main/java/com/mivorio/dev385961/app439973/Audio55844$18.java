/*
 * Fallback run for one AudioItem, logged as an AssetFileDescriptor error: it clears dialog 3 and
 * fills the track-info fields from the item alone, with empty artist, album, genre and comment.
 * Here access$5500 runs before the fields are set, and then trackInfoReady is set and dialog 2 is
 * shown.
 */
package com.mivorio.dev385961.app439973;

final class Audio55844$18 implements Runnable {
  final Audio55844 this$0;
  final AudioItem val$item;

  Audio55844$18(Audio55844 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio55844.access$5300(this$0);
    Audio55844.access$5500(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoGenre = "";
    this$0.trackInfoComment = "";
    this$0.trackInfoDescription = val$item.description;
    Audio55844.access$5100(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
