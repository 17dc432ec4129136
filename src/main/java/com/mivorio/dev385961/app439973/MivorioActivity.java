package com.mivorio.dev385961.app439973;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: sets the page's content view and toolbar, navigates Up to the first
 * reachable parent class, tracks the screen in analytics and loads the page's ad after onCreate.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether the activity has a parent page it can go Up to.
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String style) {
			return activity instanceof MivorioActivity
					&& ((MivorioActivity) activity).getParentClass() != null;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				boolean up = isParentReachable();
				actionBar.setDisplayHomeAsUpEnabled(up);
				actionBar.setHomeButtonEnabled(up);
			}
		}
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int stringResId) {
		setTitle(stringResId);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(stringResId);
		}
	}

	/**
	 * Called once after onCreate has returned; pages load their ad here.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Called with the toolbar's swatch and title colours; -1 means no colour.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
	}

	/**
	 * Binds the page's stored items to their views; null for pages that show none.
	 */
	public ItemBindingUtils getItemBindingUtils() {
		return null;
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		return super.onCreateOptionsMenu(menu) && showMenu;
	}

	/**
	 * The first class of getParentClassNamesArray() that loads and is not this page.
	 */
	Class<?> getParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (parent != getClass()) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// not in this build: try the next one
			}
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass();
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.onActivityStart(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.onActivityStop(this);
	}
}
