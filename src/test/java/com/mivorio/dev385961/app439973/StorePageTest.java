/*
 * Taps the main screen's row for Market43632 and checks the URI of the activity it starts, which
 * depends on the ACTION_VIEW intents the package manager can resolve. With AmazonBuild as the
 * application, it checks that no activity starts and that a toast appears instead.
 * checkActivities(true) makes starting an activity nothing resolves fail, so installViewer
 * registers a handler for each URI the test allows.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StorePageTest {

	@Test
	public void storePageOpensTheMarketAppElseItsWebPage() {
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		shadowOf(main.getApplication()).checkActivities(true);
		Uri web = Uri.parse("http://play.google.com/store/apps/developer?id=Mivorio");
		Uri market = Uri.parse("market://developer?id=Mivorio");
		// At first only the web URL resolves, so the page falls back to it.
		installViewer(main, web);

		tapStorePage(main);
		assertEquals(web, shadowOf(main).getNextStartedActivity().getData());

		// Once the market URI resolves too, that one is opened.
		installViewer(main, market);
		tapStorePage(main);
		assertEquals(market, shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	@Config(application = AmazonBuild.class)
	public void amazonBuildWithNoAmazonPathShowsItsToast() {
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		tapStorePage(main);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	/** The app built for the Amazon Appstore: R.string.market is "amazon". */
	public static class AmazonBuild extends MivorioApplication {
		/**
		 * Built on the first getResources call and reused afterwards.
		 */
		private Resources resources;

		@Override
		public Resources getResources() {
			if (resources == null) {
				Resources res = super.getResources();
				// Wraps the real assets, display metrics and configuration, overriding only
				// getString for R.string.market.
				resources = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.market ? "amazon" : super.getString(id);
					}
				};
			}
			return resources;
		}
	}

	private static void tapStorePage(MivorioMainActivity main) {
		for (int i = 0; i < MivorioMainActivity.PAGES.length; i++) {
			// Clicks the row mapped to Market43632; with no such row nothing is clicked and the
			// callers' assertions fail.
			if (MivorioMainActivity.PAGES[i].page == Market43632.class) {
				shadowOf((ListView) main.findViewById(R.id.page_list)).performItemClick(i);
			}
		}
	}

	private static void installViewer(MivorioMainActivity main, Uri uri) {
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		// The package name comes from the scheme, e.g. "market.viewer", so each URI gets its own
		// handler.
		viewer.activityInfo.packageName = uri.getScheme() + ".viewer";
		viewer.activityInfo.name = "Viewer";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), viewer);
	}
}
