/*
 * Handles a metadata fetch for one item, passing a result to onTrackDownloaded; on error codes -3
 * and -1 it keeps the message in lastBadHtml and ignores every other code.
 */
package com.mivorio.dev385961.app439973;

final class Audio89212$16 implements MetadataFetchTask.ResultListener
{
	final Audio89212 audio;
	final AudioItem item;
	
	Audio89212$16(Audio89212 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo trackInfo) {
		audio.onTrackDownloaded(item, trackInfo);
	}

	@Override
	public final void onError(String message, int errorCode) {
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastBadHtml = message;
				break;
			case -2:
			default:
				break;
		}
	}
}
