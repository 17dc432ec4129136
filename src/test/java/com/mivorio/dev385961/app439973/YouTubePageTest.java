/*
 * Checks the YouTube pages and YouTubeService end to end against a local HTTP server that answers
 * API requests from a copied TSV file of videos. Before each test the server starts on a free
 * port, its base URL goes into the preference YouTubeFeedFetcher reads, and outside HTTP traffic
 * is proxied to a closed port; after each test the server stops and the proxy settings are
 * cleared. Pages are opened, the service intent they start is run by hand in runStartedService,
 * and titles idles the main looper to deliver the service's broadcasts before reading the list
 * rows. Rewriting the copied file or stopping the server changes what the next fetch returns.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.ReplacementServer;

/**
 * The YouTube pages and YouTubeService against the replacement API server, which serves
 * src/test/resources/server/youtube-videos.tsv (copied, so that a test can change it).
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubePageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * The copy the server reads, so a test may rewrite it between fetches.
	 */
	private File videos;
	/**
	 * Ends in /youtube/v3/; feed URLs naming googleapis.com still reach this server, as
	 * searchFeedIsReadPageByPage shows.
	 */
	private String api;

	@Before
	public void startServer() throws Exception {
		// granted at install on a device; Robolectric grants none by itself
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		// YouTubeService probes a fixed outside host first: send outside requests to a closed
		// loopback port so the probe fails here as on a machine without internet (loopback
		// requests bypass the proxy)
		ServerSocket closed = new ServerSocket(0);
		// Binding port 0 and closing it leaves a port number with nothing listening, so proxied
		// connections are refused at once instead of timing out.
		closed.close();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		videos = new File(folder.getRoot(), "youtube-videos.tsv");
		Files.copy(Paths.get(getClass().getResource("/server/youtube-videos.tsv").toURI()), videos.toPath());
		server = ReplacementServer.start(0, folder.getRoot());
		api = "http://127.0.0.1:" + server.getAddress().getPort() + "/youtube/v3/";
		// commit writes synchronously, so the service sees the local base URL on its first fetch.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(YouTubeFeedFetcher.PREF_API_BASE_URL, api).commit();
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Clearing the proxy keeps later tests' HTTP off the closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Runs the YouTubeService intent the page started last, and delivers its broadcasts.
	 */
	private Intent runStartedService(YouTubeActivityBase page) {
		Intent intent = shadowOf(page).getNextStartedService();
		assertNotNull(intent);
		// onHandleIntent runs on the test thread, so the fetch is done when it returns; its
		// broadcasts still wait on the main looper until something idles it.
		Robolectric.buildIntentService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
		return intent;
	}

	private static List<String> titles(YouTubeActivityBase page) {
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) page.findViewById(R.id.video_list);
		List<String> titles = new ArrayList<String>();
		// Reads only laid-out children, so the count check below fails if the feed has more rows
		// than the test window lays out.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.video_title)).getText().toString());
		}
		assertEquals(list.getAdapter().getItemCount(), titles.size());
		return titles;
	}

	private Youtube169100 openGuitarPageAndFetch() {
		Youtube169100 page = Robolectric.setupActivity(Youtube169100.class);
		runStartedService(page);
		// The guitar playlist's three titles, in feed order.
		assertEquals(Arrays.asList("Guitar lesson 1: first chords", "Guitar lesson 2: strumming", "Guitar lesson 3: barre chords"), titles(page));
		return page;
	}

	@Test
	public void pageFromTheMainScreenFetchesItsFeedAndShowsItsVideos() {
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		int position = 0;
		// No bounds check: a page missing from PAGES ends in ArrayIndexOutOfBoundsException.
		while (MivorioMainActivity.PAGES[position].page != Youtube169163.class) {
			position++;
		}
		shadowOf((ListView) main.findViewById(R.id.page_list)).performItemClick(position);
		Youtube169163 page = Robolectric.buildActivity(Youtube169163.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Travel diary", page.getSupportActionBar().getTitle().toString());

		Intent service = runStartedService(page);
		// The feed to read reaches the service through the URL extra, taken from the page's own
		// feed string.
		assertEquals(page.getString(R.string.Youtube169163_youtube_feed_url), service.getStringExtra("URL"));
		// the indicator shows on FEED_STARTING and hides on FEED_PROCESSED
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.swipe_container);
		// Running a single task delivers FEED_STARTING only, so the indicator is seen on before
		// titles idles the rest.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(swipe.isRefreshing());
		// a channels feed: the channel's uploads
		assertEquals(Arrays.asList("Walking in the Alps", "Alpine lakes", "Coast road by bike", "Harbour towns"), titles(page));
		assertFalse(swipe.isRefreshing());
		assertEquals(4, ((GridLayoutManager) ((RecyclerView) page.findViewById(R.id.video_list)).getLayoutManager()).getSpanCount());

		// opened again, the page shows the stored videos without fetching them
		page = Robolectric.setupActivity(Youtube169163.class);
		// No service intent shows the second open read its stored rows instead of fetching.
		assertNull(shadowOf(page).getNextStartedService());
		assertEquals(4, titles(page).size());
	}

	@Test
	public void pullToRefreshFetchesAgainAndDropsVideosNoLongerInTheFeed() throws Exception {
		Youtube169100 page = openGuitarPageAndFetch();
		List<String> lines = new ArrayList<String>(Files.readAllLines(videos.toPath(), StandardCharsets.UTF_8));
		// Removing this line drops lesson 2, as the expected titles show, and lesson 4 is
		// appended, so the refetch must both drop and add rows.
		lines.remove(2);
		lines.add("vidGuitar04\tUCsampleMusicSchool\tMusic School\tPLsampleGuitar\t2018-03-22T10:00:00Z\tGuitar lesson 4: solos\tFirst steps.");
		Files.write(videos.toPath(), lines, StandardCharsets.UTF_8);

		// SwipeRefreshLayout has no public getter for its listener, so reflection reads the
		// private mListener field to fire a refresh as the gesture would; this ties the test to
		// that field name.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.swipe_container))).onRefresh();
		runStartedService(page);
		assertEquals(Arrays.asList("Guitar lesson 1: first chords", "Guitar lesson 3: barre chords", "Guitar lesson 4: solos"), titles(page));

		// the menu's refresh fetches the feed too
		shadowOf(page).clickMenuItem(R.id.refresh);
		// The menu path is checked only for starting the service with the page's feed URL; the
		// service is not run.
		assertEquals(page.getString(R.string.Youtube169100_youtube_feed_url), shadowOf(page).getNextStartedService().getStringExtra("URL"));
	}

	@Test
	public void tapOpensTheVideo() {
		Youtube169100 page = openGuitarPageAndFetch();
		((RecyclerView) page.findViewById(R.id.video_list)).getChildAt(1).performClick();
		Intent view = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The second row opens vidGuitar02's watch URL.
		assertEquals("https://www.youtube.com/watch?v=vidGuitar02", view.getDataString());
	}

	@Test
	public void thumbnailLoadsFromTheFeedAndMeasuresToTheAdapterRatio() throws Exception {
		Youtube169100 page = openGuitarPageAndFetch();
		ImageView thumbnail = (ImageView) ((RecyclerView) page.findViewById(R.id.video_list)).getChildAt(0).findViewById(R.id.video_thumbnail);
		assertTrue(thumbnail.getWidth() > 0);
		// Height follows width at 16:9: a width of 320 gives Math.round(320 * 9 / 16f) = 180.
		assertEquals(Math.round(thumbnail.getWidth() * 9 / 16f), thumbnail.getHeight());

		// Glide loads the thumbnail the feed names, decoded as GlideConfiguration asks
		Bitmap loaded = null;
		// Glide loads off the main thread, so this polls every 50 ms for up to 10 seconds, idling
		// the main looper so the result reaches the view.
		for (long end = System.currentTimeMillis() + 10000; loaded == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			Drawable drawable = thumbnail.getDrawable();
			if (drawable instanceof LayerDrawable) {
				// During a crossfade the view holds a LayerDrawable whose layer 1 is the new
				// image.
				drawable = ((LayerDrawable) drawable).getDrawable(1);
			}
			loaded = drawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) drawable).getBitmap() : null;
		}
		assertNotNull(loaded);
		assertEquals(320, loaded.getWidth());
		assertEquals(Bitmap.Config.ARGB_8888, loaded.getConfig());
		// Checked again after loading, so the bitmap did not change the measured height.
		assertEquals(Math.round(thumbnail.getWidth() * 9 / 16f), thumbnail.getHeight());
	}

	@Test
	public void withNoNetworkThePageShowsNoDataConnection() {
		shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		Youtube169100 page = Robolectric.setupActivity(Youtube169100.class);
		runStartedService(page);
		// With no active network nothing is stored and the no_data_connection message shows.
		assertEquals(Arrays.<String>asList(), titles(page));
		assertEquals(page.getString(R.string.no_data_connection), ShadowToast.getTextOfLatestToast());
	}

	private static Youtube169100 openGuitarPageFromTheMainScreen() {
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		int position = 0;
		while (MivorioMainActivity.PAGES[position].page != Youtube169100.class) {
			position++;
		}
		shadowOf((ListView) main.findViewById(R.id.page_list)).performItemClick(position);
		return Robolectric.buildActivity(Youtube169100.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void refreshWithTheServerDownKeepsTheVideos() {
		Youtube169100 page = openGuitarPageFromTheMainScreen();
		runStartedService(page);
		assertEquals(3, titles(page).size());

		// The refetch now fails; the three stored videos must survive it, with the
		// youtube_feed_error message.
		server.stop(0);
		shadowOf(page).clickMenuItem(R.id.refresh);
		runStartedService(page);
		assertEquals(3, titles(page).size());
		assertEquals(page.getString(R.string.youtube_feed_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageWhoseFirstFetchFailedFetchesWhenOpenedAgain() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
		// Saved so it can be restored after the first open fails for lack of a network.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		runStartedService(openGuitarPageFromTheMainScreen());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Nothing was stored by the failed fetch, so reopening must start a service again.
		Youtube169100 page = openGuitarPageFromTheMainScreen();
		runStartedService(page);
		assertEquals(3, titles(page).size());
	}

	/**
	 * Has YouTubeService fetch the feed for channel 7, as a page would; the ids of the stored videos.
	 */
	private List<String> fetch(String feed) {
		// Channel 7 is used only by this helper, so the query below sees just what this fetch
		// stored, ordered by _ID.
		Intent intent = new Intent(app, YouTubeService.class).putExtra("CHANNEL_ID", 7L).putExtra("URL", feed);
		Robolectric.buildIntentService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		Cursor rows = app.getContentResolver().query(YouTubeContract.VideoItemsTable.CONTENT_URI, new String[] {YouTubeContract.VideoItemsTable.VIDEO_ID},
				YouTubeContract.VideoItemsTable.CHANNEL_ID + " = 7", null, YouTubeContract.VideoItemsTable._ID);
		List<String> ids = new ArrayList<String>();
		while (rows.moveToNext()) {
			ids.add(rows.getString(0));
		}
		rows.close();
		return ids;
	}

	@Test
	public void searchFeedIsReadPageByPage() {
		// maxResults=1 makes each response hold one item, so four ids in order show the service
		// followed the pages to the end.
		assertEquals(Arrays.asList("vidBread01", "vidBread02", "vidSoup01", "vidKitchen1"),
				fetch("https://www.googleapis.com/youtube/v3/search?part=snippet&maxResults=1&channelId=UCsampleKitchen"));
		// No message means the walk ended without an error.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedOfAnotherKindOrAnApiErrorEndsInTheErrorMessage() {
		assertEquals(0, fetch("https://www.googleapis.com/youtube/v3/videos?part=snippet&id=vidGuitar01").size());
		// A videos feed stores nothing and shows youtube_feed_error_code with 51.
		assertEquals(app.getString(R.string.youtube_feed_error_code, 51), ShadowToast.getTextOfLatestToast());

		// the API refuses a playlistItems request without a playlist
		assertEquals(0, fetch("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet").size());
		// Here the server's HTTP status, 400, fills the same message.
		assertEquals(app.getString(R.string.youtube_feed_error_code, 400), ShadowToast.getTextOfLatestToast());
	}
}
