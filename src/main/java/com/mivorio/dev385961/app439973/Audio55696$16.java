/*
 * Receives the metadata fetch result for one track, passing a ShoutcastInfo together with the
 * captured Audio55696 and track to Audio55696.trackInfoComplete.
 */
package com.mivorio.dev385961.app439973;

final class Audio55696$16 implements MetadataFetchTask.ResultListener {

    final Audio55696 audio;
    final AudioItem track;

    Audio55696$16(Audio55696 audio, AudioItem track) {
        super();
        this.audio = audio;
        this.track = track;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio55696.trackInfoComplete(this.audio, this.track, info);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML
        if (code != -3 && code != -1) {
            return;
        }
        // Overwrites any earlier value, so lastBadHtml holds the HTML from the latest qualifying
        // error.
        this.audio.lastBadHtml = html;
    }
}
