/*
 * Shows a refreshable list of videos from one feed by overriding the hooks of YouTubeActivityBase
 * with fixed values: the feed URL and title from this screen's own string resources, constant
 * layout and decoration numbers, a 16:9 VideoListAdapter and analytics labels. In onCreate it
 * looks up the optional swipe_container view and routes a pull gesture to loadFeed(true), and
 * showRefreshing and hideRefreshing drive that view's spinner. The theme checker and the item
 * binder are static and shared by every instance of this class, while the refresh view belongs to
 * each instance.
 */
package com.mivorio.dev385961.app439973;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube169167 extends YouTubeActivityBase
{
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Starts null and is created by the first getItemBindingUtils call from any instance; every
     * later call returns that same object.
     */
    private static YouTubeItemBindingUtils itemBindingUtils;
    
    /**
     * Null until onCreate runs, and stays null if the layout has no swipe_container, which is why
     * each use checks it first.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected int getLayoutStyle()
	{
		return 0;
	}
	
	@Override
	protected boolean getLayoutMatchNaturalSpanSize()
	{
		return true;
	}
	
	@Override
	protected float getLayoutMinSpanSize()
	{
		return 180F;
	}

	@Override
	protected float getLayoutMaxSpanSize()
	{
		return 0F;
	}

	@Override
	protected int getLayoutMaxSpansPortrait()
	{
		return 4;
	}

	@Override
	protected int getLayoutMaxSpansLandscape()
	{
		return 5;
	}

	@Override
	protected int getLayoutMinSpans()
	{
		// The minimum of 4 spans equals the portrait maximum and is one below the landscape
		// maximum of 5, so keep it no larger than either when changing these values.
		return 4;
	}

	@Override
    protected int getLayoutColumns()
    {
    	return 4;
    }
    
    @Override
    protected int getDecorationType()
    {
    	return 1;
    }
    
    @Override
    protected float getDecorationSize()
    {
    	return 4;
    }
    
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override 
    public ItemBindingUtils getItemBindingUtils()
    {
    	if (itemBindingUtils == null)
        {
        	itemBindingUtils = new YouTubeItemBindingUtils();
        }
    	
    	return itemBindingUtils;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
    	return false;
    }

    @Override
    protected boolean isParentReachable()
    {
    	return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
    	return true;
    }

    @Override
	protected final String getFeedUrl()
	{
		return getString(R.string.Youtube169167_youtube_feed_url);
	}
    
    @Override
    protected final void hideRefreshing()
	{
    	// Does nothing before onCreate or without a swipe_container, so callers need no check of
    	// their own.
    	if (this.swipeRefreshLayout != null) this.swipeRefreshLayout.setRefreshing(false);
	}
    
    @Override
    protected final void showRefreshing()
	{
    	if (this.swipeRefreshLayout != null) this.swipeRefreshLayout.setRefreshing(true);
	}
    
    @Override
    protected RecyclerView.Adapter createAdapter()
    {
        return new VideoListAdapter(this, "16:9");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "YouTube";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
    	// Reads the same Youtube169167_activity_title resource that onCreate passes to
    	// setToolbarTitle, so analytics report the title the toolbar shows.
    	return getString(R.string.Youtube169167_activity_title);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Youtube169167_activity_title);
        
        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        if (this.swipeRefreshLayout != null)
    	{
	        // Each pull calls loadFeed(true) on the enclosing activity; without a swipe_container
	        // no listener is set at all.
	        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
	        {
	            @Override
	            public void onRefresh()
	            {
	            	Youtube169167.this.loadFeed(true);
	            }
	        });
    	}
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override protected void setContentView()
    {
    	setContentView(R.layout.youtube_main);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
        // The menu items are inflated before super runs, and Android shows the menu only when the
        // returned value is true, so the superclass's result decides that.
        return super.onCreateOptionsMenu(menu);
    }

}
