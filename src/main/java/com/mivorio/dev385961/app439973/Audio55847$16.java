/*
 * Receives the result of a metadata fetch for one audio item. A result goes to the activity's
 * track info display, and an error of type -3 or -1 keeps the returned HTML on the activity.
 */
package com.mivorio.dev385961.app439973;

final class Audio55847$16 implements MetadataFetchTask.ResultListener {

	final Audio55847 activity;
	final AudioItem item;

	Audio55847$16(Audio55847 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo trackInfo) {
		Audio55847.showTrackInfo(activity, item, trackInfo);
	}

	@Override
	public final void onError(String html, int type) {
		switch (type) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}
