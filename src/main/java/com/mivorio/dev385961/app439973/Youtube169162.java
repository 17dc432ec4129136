/*
 * Shows a YouTube feed in a grid inside a YouTubeActivityBase screen, supplying that base type
 * with this screen's title, feed URL resource, layout and fixed grid values. onCreate hooks the
 * swipe_container widget's pull gesture to loadFeed(true), and showRefreshing and hideRefreshing
 * turn the same widget's spinner on and off. Its two static helpers are shared by every instance
 * of this class.
 */
package com.mivorio.dev385961.app439973;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube169162 extends YouTubeActivityBase {
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    /**
     * Null until the first getItemBindingUtils call, which builds it; later calls and later
     * instances reuse that object.
     */
    private static YouTubeItemBindingUtils itemBindingUtils;
    /**
     * Stays null before onCreate or when the layout lacks swipe_container, so every use below
     * checks for null first.
     */
    private SwipeRefreshLayout swipeRefresh;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube169162_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Youtube169162_youtube_feed_url);
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new YouTubeItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected final void hideRefreshing() {
        // The check makes the call a no-op instead of a crash when the widget was never found.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected final void showRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the lookup below so the base setup is in place when findViewById searches
        // the view tree.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Youtube169162_activity_title);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // Qualified with the outer class, since a bare this here is the anonymous
                    // listener.
                    Youtube169162.this.loadFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu items are added before the base call, whose result decides whether the menu shows.
        getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new VideoListAdapter(this, "16:9");
    }

    @Override
    protected float getDecorationSize() {
        return 4f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        // Only the span maximum depends on orientation: 5 in landscape against 4 in portrait.
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Not cached: each call asks the shared checker again with this activity and the fixed key
        // "material".
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

}
