/*
 * Relays a metadata fetch result for one audio item to the activity, which shows it as track info.
 */
package com.mivorio.dev385961.app439973;

final class Audio55849$16
        implements MetadataFetchTask.ResultListener {
    Audio55849$16(Audio55849 audio55849, AudioItem audioitem) {
        activity = audio55849;
        mItem = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo audiotrackinfo) {
        activity.showTrackInfo(mItem, audiotrackinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -1 and -3 keep the error text in lastBad7Html; -2 and every other code are
        // ignored.
        switch (i) {
            case -1:
                activity.lastBad7Html = s;
                break;
            case -2:
            default:
                break;
            case -3:
                activity.lastBad7Html = s;
                break;
        }
        return;
    }

    final AudioItem mItem;
    final Audio55849 activity;
}
