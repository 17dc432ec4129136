/*
 * Handles the result of one metadata fetch for an item: a result shows that item's track info, and
 * reasons -3 and -1 keep the returned HTML on the outer object.
 */
package com.mivorio.dev385961.app439973;

final class Audio55854$16 implements MetadataFetchTask.ResultListener
{
	final Audio55854 outer;
	final AudioItem item;

	Audio55854$16(Audio55854 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String html, int reason)
	{
		switch (reason)
		{
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}
}
