/*
 * Receives metadata-fetch results for one audio item: a result goes to Audio89251.showTrackInfo
 * with that item.
 */
package com.mivorio.dev385961.app439973;

final class Audio89251$16 implements MetadataFetchTask.ResultListener {
	final Audio89251 owner;
	final AudioItem item;

	Audio89251$16(Audio89251 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onResult(ShoutcastInfo trackInfo) {
		Audio89251.showTrackInfo(owner, item, trackInfo);
	}

	
	@Override
	public final void onError(String html, int responseCode) {
		// Only codes -1 and -3 keep the returned HTML on the owner; any other code is ignored.
		switch (responseCode) {
		case -3:
		case -1:
			owner.lastBadTrackHtml = html;
			break;
		default:
			break;
		}
	}
	

}
