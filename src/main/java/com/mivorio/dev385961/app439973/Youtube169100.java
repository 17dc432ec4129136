/*
 * Shows one YouTube video feed as a swipe-to-refresh grid built on YouTubeActivityBase. The base
 * class does the loading and reads the feed URL, layout numbers and adapter from the overrides
 * here. This class wires the pull-down gesture to loadFeed(true) and toggles the spinner when
 * showRefreshing or hideRefreshing is called. The swipe container is looked up only after
 * super.onCreate returns.
 */
package com.mivorio.dev385961.app439973;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube169100 extends  YouTubeActivityBase {
    /**
     * Static, so one YouTubeItemBindingUtils is shared by every instance of this activity and
     * survives recreation.
     */
    private static YouTubeItemBindingUtils itemBindingUtilsCache;

    /**
     * Static, so every instance shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the literal material to the shared checker and returns its
        // answer unchanged.
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Youtube169100_activity_title);
        // The container can be missing from the layout, so every use of swipeRefreshLayout is
        // null-checked, and in that case the gesture is simply not wired.
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull-down asks the base class to reload the feed.
                        loadFeed(true);
                    }
                });
        }
    }


    //
    // MivorioActivity
    //

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        // Created on the first call and reused afterwards, including by later instances, because
        // the cache field is static.
        if (itemBindingUtilsCache == null) {
            itemBindingUtilsCache = new YouTubeItemBindingUtils();
        }
        return itemBindingUtilsCache;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Youtube169100_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }


    //
    // YouTubeActivityBase
    //

    private SwipeRefreshLayout swipeRefreshLayout;
    @Override
    protected final String getFeedUrl() {
        // The feed URL is a per-screen string resource read on each call.
        return getString(R.string.Youtube169100_youtube_feed_url);
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    /**
     * Returns 4 for portrait and 5 for landscape, so only orientation changes the maximum span
     * value handed to the base.
     */
    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // Each call builds a fresh VideoListAdapter bound to this activity with the aspect string
        // 16:9.
        return new VideoListAdapter(Youtube169100.this, "16:9");
    }

    @Override
    protected final void showRefreshing() {
        if (swipeRefreshLayout != null) {
            // Both spinner methods are final and do nothing when the layout had no swipe
            // container.
            swipeRefreshLayout.setRefreshing(true);
        }
    }
    @Override
    protected final void hideRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }


    //
    // Menu
    //

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
     getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
        // The list options menu is inflated first, and the result of the base class's own menu
        // handling is returned.
        return super.onCreateOptionsMenu(menu);
    }

    //
    // Instance State
    //

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // These lifecycle overrides only delegate to super and keep no state of their own.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
