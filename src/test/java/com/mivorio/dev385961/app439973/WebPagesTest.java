/*
 * Drives the app's three web pages under Robolectric, calling each WebView's client, chrome client
 * and download listener directly to see where links, downloads, back presses and location prompts
 * lead. The open helper finds the page's index in MivorioMainActivity.PAGES, clicks that row, and
 * builds the page from the intent the main screen started, so the page gets the same extras a real
 * start passes. The tap helper asserts the client takes over a URL and returns the next started
 * intent, which is null when nothing was started.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
	/**
	 * Every test loops over this list, so a page added here must also have the
	 * <SimpleName>_webview_content and <SimpleName>_activity_title strings that
	 * opensOnItsLocalContent looks up.
	 */
	static final List<Class<? extends MivorioActivity>> WEB_PAGES = Arrays.asList(Custompage221474.class, Custompage631048.class, Custompage631086.class);

	/** Taps the page on the main screen and starts the activity the tap asks for. */
	static MivorioActivity open(Class<? extends MivorioActivity> pageClass) {
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		// A class missing from PAGES triggers no click, so getNextStartedActivity returns null and
		// the assertion below fails with a NullPointerException rather than a clear message.
		for (int i = 0; i < MivorioMainActivity.PAGES.length; i++) {
			if (MivorioMainActivity.PAGES[i].page == pageClass) {
				((ListView) main.findViewById(R.id.page_list)).performItemClick(null, i, i);
			}
		}
		Intent started = shadowOf(main).getNextStartedActivity();
		// Checks that the tap started this page and not another row's; the same intent is then
		// used to build the activity, so it sees any extras the main screen added.
		assertEquals(pageClass.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(pageClass, started).setup().get();
	}

	static WebView webView(MivorioActivity page) {
		return (WebView) page.findViewById(R.id.webView1);
	}

	/** The page's WebViewClient is asked about a tapped link; returns the intent the page started. */
	static Intent tap(MivorioActivity page, String url) {
		// The url is the failure message, so it names the link; false here would mean the WebView
		// loads the link itself and no intent is expected.
		assertTrue(url, shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), url));
		return shadowOf(page).getNextStartedActivity();
	}

	@Test
	public void opensOnItsLocalContent() throws Exception {
		for (Class<? extends MivorioActivity> pageClass : WEB_PAGES) {
			MivorioActivity page = open(pageClass);
			// Resources are looked up by name, e.g. Custompage221474_webview_content;
			// getIdentifier returns 0 for a missing name and getString then throws.
			String content = page.getString(page.getResources().getIdentifier(pageClass.getSimpleName() + "_webview_content", "string", page.getPackageName()));
			assertEquals(content, shadowOf(webView(page)).getLastLoadedUrl());
			// Strips the asset prefix and opens the file, so a content URL naming a missing asset
			// fails with an IOException; only existence matters, so the stream is closed at once.
			page.getAssets().open(content.substring("file:///android_asset/".length())).close();
			assertEquals(page.getString(page.getResources().getIdentifier(pageClass.getSimpleName() + "_activity_title", "string", page.getPackageName())), page.getSupportActionBar().getTitle().toString());
		}
	}

	@Test
	public void webLinksStayAndOtherSchemesGoToOtherApps() {
		for (Class<? extends MivorioActivity> pageClass : WEB_PAGES) {
			MivorioActivity page = open(pageClass);
			WebViewClient client = shadowOf(webView(page)).getWebViewClient();
			// Web links and further asset pages must return false so they load inside the WebView,
			// and neither may start an activity, as the null check confirms.
			assertFalse(client.shouldOverrideUrlLoading(webView(page), "https://www.example.org/"));
			assertFalse(client.shouldOverrideUrlLoading(webView(page), "file:///android_asset/" + pageClass.getSimpleName() + "/more.html"));
			assertNull(shadowOf(page).getNextStartedActivity());

			// The dial intent's data has the plus sign percent-encoded as %2B, so it is built from
			// the number, unlike the other schemes whose data string equals the tapped url.
			Intent dial = tap(page, "tel:+15550100");
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:%2B15550100", dial.getDataString());
			for (String url : new String[] {"mailto:info@example.org", "sms:+15550100", "geo:0,0?q=Main+Street", "market://details?id=org.example", "vnd.youtube:abc"}) {
				Intent view = tap(page, url);
				assertEquals(Intent.ACTION_VIEW, view.getAction());
				assertEquals(url, view.getDataString());
			}
		}
	}

	@Test
	public void aLinkNoAppTakesShowsThePagesMessage() {
		// With checkActivities(true) Robolectric throws ActivityNotFoundException when no activity
		// resolves, which sends the pages into their no-app messages; without it every tap would
		// be recorded as started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		String[][] messages = {{"tel:5550100", "No dialer is available."}, {"mailto:info@example.org", "No email app is set up."},
				{"geo:0,0", "No app found to open this map location."}, {"market://details?id=org.example", "No app found to open this store link."},
				{"vnd.youtube:abc", "No app found to open this link."}, {"sms:5550100", "No app found to open this link."}};
		for (Class<? extends MivorioActivity> pageClass : WEB_PAGES) {
			MivorioActivity page = Robolectric.setupActivity(pageClass);
			for (String[] message : messages) {
				// Null means the failed start left no recorded intent; tel, mailto, geo and market
				// each get their own message, while vnd.youtube and sms share the generic one.
				assertNull(tap(page, message[0]));
				assertEquals(message[1], ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void mivorioLinkOpensTheAppsOwnPage() {
		MivorioActivity page = open(Custompage221474.class);
		Intent other = tap(page, "mivorio://Custompage631048/more.html");
		assertEquals(Custompage631048.class.getName(), other.getComponent().getClassName());
		assertEquals("/more.html", other.getStringExtra("com.mivorio.dev385961.app439973.NAVIGATION_PAGE"));
		MivorioActivity opened = Robolectric.buildActivity(Custompage631048.class, other).setup().get();
		assertEquals("file:///android_asset/Custompage631048/more.html", shadowOf(webView(opened)).getLastLoadedUrl());

		// With no path the extra is left out, not set to an empty string.
		assertFalse(tap(page, "mivorio://Custompage631086").hasExtra("com.mivorio.dev385961.app439973.NAVIGATION_PAGE"));

		assertNull(tap(page, "mivorio://NoSuchPage"));
		assertEquals("Unable to open mivorio://NoSuchPage", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backWalksThePageHistoryBeforeLeaving() {
		MivorioActivity page = open(Custompage631086.class);
		String more = "file:///android_asset/Custompage631086/more.html";
		// The shadow WebView keeps no history by itself, so after checking the asset link stays in
		// the WebView, the start page and more.html are pushed to give back something to walk.
		assertFalse(shadowOf(webView(page)).getWebViewClient().shouldOverrideUrlLoading(webView(page), more));
		shadowOf(webView(page)).pushEntryToHistory(shadowOf(webView(page)).getLastLoadedUrl());
		shadowOf(webView(page)).pushEntryToHistory(more);
		// With history present, onKeyDown consumes BACK by calling goBack once and leaves the
		// activity open.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
		assertFalse(page.isFinishing());

		// A full down/up pair reaches the activity's normal back handling: goBack stays at 1 and
		// the page finishes.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView(page)).getGoBackInvocations());
		assertTrue(page.isFinishing());
	}

	@Test
	public void refreshReloadsAndSpinsWhileAPageLoads() {
		MivorioActivity page = open(Custompage631048.class);
		// Runs the main looper's pending tasks so the toolbar menu is in place before its refresh
		// item is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem refresh = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		WebViewClient client = shadowOf(webView(page)).getWebViewClient();
		// onPageStarted expands the refresh item's action view and onPageFinished collapses it.
		client.onPageStarted(webView(page), "file:///android_asset/Custompage631048/more.html", null);
		assertTrue(refresh.isActionViewExpanded());
		client.onPageFinished(webView(page), "file:///android_asset/Custompage631048/more.html");
		assertFalse(refresh.isActionViewExpanded());

		shadowOf(page).clickMenuItem(R.id.refresh);
		assertEquals(1, shadowOf(webView(page)).getReloadInvocations());
	}

	@Test
	public void aDownloadGoesToAViewerOfItsType() {
		MivorioActivity page = open(Custompage221474.class);
		// The download becomes an ACTION_VIEW intent with the MIME type and URL; user agent,
		// disposition and length do not appear in it.
		shadowOf(webView(page)).getDownloadListener().onDownloadStart("https://www.example.org/a.pdf", "agent", "attachment", "application/pdf", 100);
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("https://www.example.org/a.pdf", view.getDataString());
	}

	@Test
	public void locationRequestsAreDenied() {
		MivorioActivity page = open(Custompage631086.class);
		final Boolean[] answer = new Boolean[1];
		// The callback records the allow flag; a prompt left unanswered would leave answer[0] null
		// and fail, so the page must answer, with false.
		shadowOf(webView(page)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.org", (origin, allow, retain) -> answer[0] = allow);
		assertEquals(Boolean.FALSE, answer[0]);
	}
}
