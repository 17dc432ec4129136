/*
 * Receives the metadata-fetch result for one audio item and hands it, with that item, to the
 * Audio55832 instance.
 */
package com.mivorio.dev385961.app439973;

final class Audio55832$16 implements MetadataFetchTask.ResultListener {
    final AudioItem val$item;
    final Audio55832 this$0;

    Audio55832$16(Audio55832 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo trackInfo) {
        Audio55832.access$3300(this.this$0, this.val$item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep their message
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // Other codes return early and leave any earlier message in place.
        this.this$0.trackInfoErrorMessage = message;
    }
}
