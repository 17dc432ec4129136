/*
 * Handles the outcome of a metadata fetch for one audio item: a result is passed to the outer
 * activity to show as track info, and some errors keep the returned data on it.
 */
package com.mivorio.dev385961.app439973;

final class Audio300770$16 implements MetadataFetchTask.ResultListener {
	final AudioItem item;

	Audio300770$16(Audio300770 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}
	final Audio300770 outer;

	@Override
	public final void onResult(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String data, int errorCode) {
		// Only error codes -3 and -1 store the data, and every other code is ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			outer.lastBadTrackInfoHtml = data;
		}
	}
}
