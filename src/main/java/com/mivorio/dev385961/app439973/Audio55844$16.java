/*
 * Receives the outcome of a metadata fetch for one AudioItem: a result goes with that item to
 * Audio55844.access$3300, while an error keeps its message in metadataError only for codes -3 and
 * -1.
 */
package com.mivorio.dev385961.app439973;

final class Audio55844$16 implements MetadataFetchTask.ResultListener {
  final Audio55844 this$0;
  final AudioItem val$item;

  Audio55844$16(Audio55844 audio, AudioItem item) {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo trackInfo) {
    Audio55844.access$3300(this$0, val$item, trackInfo);
  }

  @Override
  public final void onError(String message, int what)
  {
    // Only the error codes -3 and -1 keep their message
    if ((what != -3) && (what != -1)) {
      return;
    }
    this$0.metadataError = message;
  }
}
