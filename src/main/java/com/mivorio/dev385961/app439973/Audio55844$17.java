/*
 * Turns metadata for one AudioItem into the track-info fields of Audio55844 and shows dialog 2 in
 * place of dialog 3. Artist, album and genre come from the metadata, or become empty when it is
 * null, while title and description always come from the item; trackInfoReady is set before
 * access$5500 and the dialog.
 */
package com.mivorio.dev385961.app439973;

final class Audio55844$17 implements MetadataListener {
  final Audio55844 this$0;
  final AudioItem val$item;

  Audio55844$17(Audio55844 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onMetadata(MediaMetadata metadata) {
    this$0.removeDialog(3);
    Audio55844.access$5300(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (metadata != null)
    {
      this$0.trackInfoArtist = metadata.artist;
      this$0.trackInfoAlbum = metadata.album;
      this$0.trackInfoGenre = metadata.genre;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoGenre = "";
    }
    this$0.trackInfoComment = "";
    this$0.trackInfoDescription = val$item.description;
    Audio55844.access$5100(this$0);
    this$0.trackInfoReady = true;
    Audio55844.access$5500(this$0);
    this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
