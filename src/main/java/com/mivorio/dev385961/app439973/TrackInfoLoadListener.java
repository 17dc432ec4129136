package com.mivorio.dev385961.app439973;

final class TrackInfoLoadListener implements Downloader.DownloadListener2 {
	final AudioItem item;

	TrackInfoLoadListener(Audio300770 outer, AudioItem audioItem) {
		this.outer = outer;
		item = audioItem;
	}
	final Audio300770 outer;

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		Audio300770.access$3300(outer, item, info);
	}

	@Override
	public final void onLoadFailed(String data, int errorCode) {
		// Only codes -3 and -1 store the returned data; other failures leave lastBadTrackInfoHtml
		// unchanged.
		if ((errorCode == -3) || (errorCode == -1)) {
			outer.lastBadTrackInfoHtml = data;
		}
	}
}
