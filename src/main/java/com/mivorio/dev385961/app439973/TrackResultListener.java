package com.mivorio.dev385961.app439973;

final class TrackResultListener implements TrackInfoFetcher.ResultListener
{
	final AudioItem item;
	final Audio89249 audio;
	
	TrackResultListener(final Audio89249 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final AudioTrackInfo trackInfo)
	{
		Audio89249.showTrackInfo(audio, item, trackInfo);
	}

	@Override
	public final void onTrackInfoStatus(final String trackInfoUrl, final int httpStatus)
	{
		// Only statuses -3 and -1 record the URL as bad; every other status leaves
		// lastBadTrackInfoHtml unchanged.
		switch( httpStatus )
		{
		case -3:
		case -1:
			audio.lastBadTrackInfoHtml = trackInfoUrl;
			break;
		}
	}
}
