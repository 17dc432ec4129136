package com.mivorio.dev385961.app439973;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The app's store of YouTube video items, served by YouTubeProvider.
 */
public final class YouTubeContract {
	public static final String AUTHORITY = "com.mivorio.dev385961.app439973.youtube";

	/**
	 * One row a video of a feed; channel_id tells the feed, last_update the refresh that last saw it.
	 */
	public static final class VideoItemsTable implements BaseColumns {
		public static final String TABLE_NAME = "video_items";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		public static final String CHANNEL_ID = "channel_id";
		public static final String VIDEO_ID = "video_id";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String THUMBNAIL_URL = "thumbnail_url";
		public static final String PUBLISHED_AT = "published_at";
		public static final String LAST_UPDATE = "last_update";
	}
}
