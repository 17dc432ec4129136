/*
 * Forwards a fetched track-info result to Audio89249.showTrackInfo. On an error with status -3 or
 * -1, it records the failing URL in lastBadTrackInfoHtml; any other error status is ignored.
 */
package com.mivorio.dev385961.app439973;

final class Audio89249$16 implements MetadataFetchTask.ResultListener
{
	final AudioItem item;
	final Audio89249 audio;
	
	Audio89249$16(final Audio89249 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo trackInfo)
	{
		Audio89249.showTrackInfo(audio, item, trackInfo);
	}

	@Override
	public final void onError(final String trackInfoUrl, final int httpStatus)
	{
		switch( httpStatus )
		{
		case -3:
		case -1:
			audio.lastBadTrackInfoHtml = trackInfoUrl;
			break;
		}
	}
}
