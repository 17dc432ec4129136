/*
 * Fills a video_item cell from the current row of a VideoItemsTable cursor. Title and description
 * go to their text views, the thumbnail URL and the adapter's placeholder go to bindImage, and a
 * click on the cell opens the watch page of the row's video id through StoreUtils.openUrl.
 */
package com.mivorio.dev385961.app439973;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev385961.app439973.YouTubeContract.VideoItemsTable;

/**
 * Binds a stored YouTube video: title, description and thumbnail; a tap opens the video.
 */
public class YouTubeItemBindingUtils extends ItemBindingUtils {
	static final String WATCH_URL = "https://www.youtube.com/watch?v=";

	@Override
	public void bindItem(View itemView, Cursor item, Drawable placeholder) {
		((TextView) itemView.findViewById(R.id.video_title)).setText(item.getString(item.getColumnIndexOrThrow(VideoItemsTable.TITLE)));
		((TextView) itemView.findViewById(R.id.video_description)).setText(item.getString(item.getColumnIndexOrThrow(VideoItemsTable.DESCRIPTION)));
		bindImage((ImageView) itemView.findViewById(R.id.video_thumbnail), item.getString(item.getColumnIndexOrThrow(VideoItemsTable.THUMBNAIL_URL)), placeholder);
		final String watchUrl = WATCH_URL + item.getString(item.getColumnIndexOrThrow(VideoItemsTable.VIDEO_ID));
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StoreUtils.openUrl(view.getContext(), watchUrl);
			}
		});
	}
}
