/*
 * Shows the app's main screen: one list row per entry of PAGES, in PAGES order, where a tap opens
 * that page, plus an options menu leading to the about and settings screens.
 * MivorioActivity.onCreate first sets main_layout and the toolbar through setContentView() and
 * isToolbarEnabled(), so this onCreate can find the list and title the toolbar. Each row's
 * position indexes back into PAGES. The toolbar shows Up only when R.array.activity_000_classes
 * names a loadable class other than this one.
 */
package com.mivorio.dev385961.app439973;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's main screen: lists the pages by their titles and opens the tapped one.
 */
public class MivorioMainActivity extends MivorioActivity {

	/**
	 * A page of the list: an activity class, or the store page, with its title.
	 */
	static class Page {
		/**
		 * The class to open for this row, and the string resource of the title the row shows.
		 */
		final Class<?> page;
		final int title;

		Page(Class<?> page, int title) {
			this.page = page;
			this.title = title;
		}
	}

	/**
	 * Order here is the order on screen: row 0 opens Audio55696, the last row the store page.
	 */
	static final Page[] PAGES = {
			// audio pages
			new Page(Audio55696.class, R.string.Audio55696_activity_title),
			new Page(Audio55826.class, R.string.Audio55826_activity_title),
			new Page(Audio55828.class, R.string.Audio55828_activity_title),
			new Page(Audio55830.class, R.string.Audio55830_activity_title),
			new Page(Audio55832.class, R.string.Audio55832_activity_title),
			new Page(Audio55833.class, R.string.Audio55833_activity_title),
			new Page(Audio55844.class, R.string.Audio55844_activity_title),
			new Page(Audio55847.class, R.string.Audio55847_activity_title),
			new Page(Audio55849.class, R.string.Audio55849_activity_title),
			new Page(Audio55854.class, R.string.Audio55854_activity_title),
			new Page(Audio89212.class, R.string.Audio89212_activity_title),
			new Page(Audio89247.class, R.string.Audio89247_activity_title),
			new Page(Audio89248.class, R.string.Audio89248_activity_title),
			new Page(Audio89249.class, R.string.Audio89249_activity_title),
			new Page(Audio89250.class, R.string.Audio89250_activity_title),
			new Page(Audio89251.class, R.string.Audio89251_activity_title),
			new Page(Audio300770.class, R.string.Audio300770_activity_title),

			// YouTube pages
			new Page(Youtube169100.class, R.string.Youtube169100_activity_title),
			new Page(Youtube169101.class, R.string.Youtube169101_activity_title),
			new Page(Youtube169107.class, R.string.Youtube169107_activity_title),
			new Page(Youtube169111.class, R.string.Youtube169111_activity_title),
			new Page(Youtube169160.class, R.string.Youtube169160_activity_title),
			new Page(Youtube169161.class, R.string.Youtube169161_activity_title),
			new Page(Youtube169162.class, R.string.Youtube169162_activity_title),
			new Page(Youtube169163.class, R.string.Youtube169163_activity_title),
			new Page(Youtube169164.class, R.string.Youtube169164_activity_title),
			new Page(Youtube169165.class, R.string.Youtube169165_activity_title),
			new Page(Youtube169166.class, R.string.Youtube169166_activity_title),
			new Page(Youtube169167.class, R.string.Youtube169167_activity_title),
			new Page(Youtube169168.class, R.string.Youtube169168_activity_title),
			new Page(Youtube169169.class, R.string.Youtube169169_activity_title),
			new Page(Youtube169170.class, R.string.Youtube169170_activity_title),
			new Page(Youtube169171.class, R.string.Youtube169171_activity_title),
			new Page(Youtube169172.class, R.string.Youtube169172_activity_title),

			// web pages
			new Page(Custompage221474.class, R.string.Custompage221474_activity_title),
			new Page(Custompage631048.class, R.string.Custompage631048_activity_title),
			new Page(Custompage631086.class, R.string.Custompage631086_activity_title),

			// store page
			new Page(Market43632.class, R.string.Market43632_activity_title),
	};

	/**
	 * Shared by every instance; isParentReachable asks it whether getParentClass() finds a parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first: the base onCreate sets main_layout and the toolbar, which
		// setToolbarTitle and findViewById(R.id.page_list) below rely on.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.app_name);
		// One title per entry, resolved in PAGES order, so adapter row i shows PAGES[i].
		String[] titles = new String[PAGES.length];
		for (int i = 0; i < PAGES.length; i++) {
			titles[i] = getString(PAGES[i].title);
		}
		ListView list = (ListView) findViewById(R.id.page_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes PAGES directly, since the adapter holds one title per entry in
				// the same order; tapping row 0 opens Audio55696.
				openPage(PAGES[position].page);
			}
		});
	}

	void openPage(Class<?> page) {
		// The store page is not started as an activity: an instance is made and its runIntent is
		// called with this screen.
		if (page == Market43632.class) {
			new Market43632().runIntent(this);
		} else {
			startActivity(new Intent(this, page));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.about) {
			startActivity(new Intent(this, MivorioAboutActivity.class));
			return true;
		}
		if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, MivorioSettingsActivity.class));
			return true;
		}
		// Other items, Home among them, go to MivorioActivity, which starts the parent page if it
		// finds one and finishes this screen.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.main_layout);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Main";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The settings screen uses the same list; getParentClass skips this class and any name
		// that fails to load.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// True only when getParentClass() finds a class; the base onCreate then turns on the
		// toolbar's Up button.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
