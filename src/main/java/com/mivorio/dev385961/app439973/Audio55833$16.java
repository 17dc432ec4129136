/*
 * Result callback for a metadata fetch on one audio item: a result is shown as track info on the
 * activity, and an error with status code -1 or -3 stores the response text in lastBadHtml.
 */
package com.mivorio.dev385961.app439973;

final class Audio55833$16 implements MetadataFetchTask.ResultListener {
    final AudioItem item;

	final Audio55833 activity;
	
	Audio55833$16(Audio55833 activity, AudioItem item) {
		this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int statusCode) {
        // Only these two status codes keep the response text
        if ((statusCode == -3) || (statusCode == -1))
        {
            activity.lastBadHtml = html;
        }
	}
}
