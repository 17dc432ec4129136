package com.mivorio.dev385961.app439973;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;

import com.mivorio.dev385961.app439973.YouTubeContract.VideoItemsTable;

/**
 * Base of the YouTube feed pages: shows the stored videos of the page's feed in a grid built from
 * the layout hooks, has YouTubeService fetch the feed, and shows the refresh indicator while it
 * runs. The videos of a feed are stored under a channel id made from its URL.
 */
public abstract class YouTubeActivityBase extends MivorioActivity {
	static final String FEED_STARTING = "com.mivorio.dev385961.app439973.intent.action.FEED_STARTING";
	static final String FEED_PROCESSED = "com.mivorio.dev385961.app439973.intent.action.FEED_PROCESSED";

	protected abstract String getFeedUrl();

	/**
	 * 0: a grid; any other style: a single column.
	 */
	protected abstract int getLayoutStyle();

	/**
	 * Columns of the grid when it does not follow the screen's width.
	 */
	protected abstract int getLayoutColumns();

	/**
	 * 1: a space of getDecorationSize() dp around each cell; any other type: none.
	 */
	protected abstract int getDecorationType();

	protected abstract float getDecorationSize();

	/**
	 * True: the columns follow the screen's width, one per getLayoutMinSpanSize() dp, at least
	 * one per getLayoutMaxSpanSize() dp when that is above 0, within the min and max spans.
	 */
	protected abstract boolean getLayoutMatchNaturalSpanSize();

	protected abstract float getLayoutMinSpanSize();

	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract int getLayoutMaxSpansLandscape();

	protected abstract RecyclerView.Adapter createAdapter();

	protected abstract void showRefreshing();

	protected abstract void hideRefreshing();

	private RecyclerView.Adapter adapter;

	private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (FEED_STARTING.equals(intent.getAction())) {
				showRefreshing();
			} else {
				hideRefreshing();
				showItems();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RecyclerView list = (RecyclerView) findViewById(R.id.video_list);
		list.setLayoutManager(createLayoutManager());
		if (getDecorationType() == 1) {
			final int space = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getDecorationSize(), getResources().getDisplayMetrics()) / 2);
			list.addItemDecoration(new RecyclerView.ItemDecoration() {
				@Override
				public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
					outRect.set(space, space, space, space);
				}
			});
		}
		adapter = createAdapter();
		list.setAdapter(adapter);
		IntentFilter filter = new IntentFilter(FEED_STARTING);
		filter.addAction(FEED_PROCESSED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(feedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(feedReceiver, filter);
		}
		showItems();
		loadFeed(false);
	}

	private RecyclerView.LayoutManager createLayoutManager() {
		if (getLayoutStyle() != 0) {
			return new LinearLayoutManager(this);
		}
		Configuration configuration = getResources().getConfiguration();
		int spans = getLayoutColumns();
		if (getLayoutMatchNaturalSpanSize()) {
			spans = (int) (configuration.screenWidthDp / getLayoutMinSpanSize());
			if (getLayoutMaxSpanSize() > 0) {
				spans = Math.max(spans, (int) Math.ceil(configuration.screenWidthDp / getLayoutMaxSpanSize()));
			}
		}
		int maxSpans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
				? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		return new GridLayoutManager(this, Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans)));
	}

	private long getChannelId() {
		return getFeedUrl().hashCode();
	}

	/**
	 * Shows the stored videos of this page's feed, in the order they were last fetched.
	 */
	private void showItems() {
		((VideoListAdapter) adapter).changeCursor(getContentResolver().query(VideoItemsTable.CONTENT_URI, null,
				VideoItemsTable.CHANNEL_ID + " = ?", new String[] {String.valueOf(getChannelId())}, VideoItemsTable._ID));
	}

	/**
	 * Has YouTubeService fetch the feed: always when forced, else only if no videos are stored.
	 */
	protected void loadFeed(boolean force) {
		if (force || adapter.getItemCount() == 0) {
			startService(new Intent(this, YouTubeService.class)
					.putExtra("CHANNEL_ID", getChannelId())
					.putExtra("URL", getFeedUrl())
					.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			loadFeed(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(feedReceiver);
		((VideoListAdapter) adapter).changeCursor(null);
		super.onDestroy();
	}
}
