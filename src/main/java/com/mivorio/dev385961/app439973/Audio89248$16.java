/*
 * Relays the result of one item's metadata fetch to its owner: a result goes to showTrackInfo, and
 * an error may keep the returned page text.
 */
package com.mivorio.dev385961.app439973;

final class Audio89248$16 implements MetadataFetchTask.ResultListener {
    final Audio89248 owner;
    final AudioItem item;

    Audio89248$16(Audio89248 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {
        // Any other error code is ignored and leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = badHtml;
        }

    }
}
