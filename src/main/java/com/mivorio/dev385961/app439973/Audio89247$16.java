/*
 * Passes a metadata fetch result for one track to owner.showTrackInfo; error types -3 and -1 keep
 * the returned HTML in owner.lastBadHtml, other errors are ignored.
 */
package com.mivorio.dev385961.app439973;

final class Audio89247$16 implements MetadataFetchTask.ResultListener {
    Audio89247$16(Audio89247 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public void onResult(ShoutcastInfo info) {
        owner.showTrackInfo(track, info);
    }

    @Override
    public void onError(String html, int errorType) {
        switch (errorType) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            return;
        default:
            return;
        }
    }

    final Audio89247 owner;
    final AudioItem track;
}
