/*
 * Listener tied to one Audio55828 and AudioItem. It passes fetched ShoutcastInfo to access$3300
 * and stores error text in lastBad7Html.
 */
package com.mivorio.dev385961.app439973;

final class Audio55828$16 implements MetadataFetchTask.ResultListener {
	final Audio55828 audio;
	final AudioItem item;

	Audio55828$16(final Audio55828 paramaudio, final AudioItem paramitem) {
		super();
		this.audio = paramaudio;
		this.item = paramitem;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		Audio55828.access$3300(this.audio, this.item, info);
	}

	@Override
	public final void onError(String s, int i) {
		// only statuses -3 and -1 keep the reported text
		if (i == -3 || i == -1) {
			audio.lastBad7Html = s;
		}
	}

}
