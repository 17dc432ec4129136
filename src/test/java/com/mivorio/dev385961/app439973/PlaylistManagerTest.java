/*
 * Tests the page's playlist manager service by passing it LOAD, EXPAND, SAVE and CANCEL intents
 * directly and recording every broadcast it sends. run builds one manager per call, gives CANCEL
 * to onStartCommand and the rest to onHandleIntent in argument order, then idles the main looper
 * so local broadcasts arrive before it returns them. Results live in static state: the current
 * playlist, getStatus, and AudioService.loadedPlaylist and expandedPlaylist. setUp nulls the
 * playlists so tests don't see each other's lists. The file FILE links expand, save and a later
 * load.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Audio300770_PlaylistManager started by the intents its page sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts are PREFIX plus "action." or "broadcast."; extras use EXTRA, a
	 * separate prefix without the page name.
	 */
	static final String PREFIX = "com.mivorio.dev385961.app439973.Audio300770.PlaylistManager.";
	static final String EXTRA = "com.mivorio.dev385961.app439973.PlaylistManager.extra.";
	static final String FILE = "Audio300770_playlist.json";
	static final String PAGE = "com.mivorio.dev385961.app439973.Audio300770";

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	/** Registers for the manager's broadcasts (as the pages do) and clears what earlier tests left. */
	static void listen(Context app, BroadcastReceiver receiver, String prefix) {
		// Registered with category DEFAULT and the manager's five broadcast actions, as the pages
		// register them.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The chained assignment nulls both statics, which hold the last loaded and expanded lists
		// and would otherwise carry over from an earlier test.
		AudioService.loadedPlaylist = AudioService.expandedPlaylist = null;
	}

	@Before
	public void setUp() {
		listen(app, receiver, PREFIX);
		Audio300770_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/** Runs the intents through one manager instance and returns the broadcasts they sent. */
	List<Intent> run(Intent... intents) {
		broadcasts.clear();
		// One instance serves all the intents, so a CANCEL passed first is seen by the request
		// after it; everything runs synchronously on the test thread.
		Audio300770_PlaylistManager manager = Robolectric.buildService(Audio300770_PlaylistManager.class, intents[0]).create().get();
		for (Intent intent : intents) {
			if (intent.getAction().endsWith("CANCEL")) {
				manager.onStartCommand(intent, 0, 1);
			} else {
				manager.onHandleIntent(intent);
			}
		}
		// idle delivers the queued local broadcasts; a copy is returned so the next run's clear
		// does not empty it.
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(broadcasts);
	}

	Intent intent(String action) {
		return new Intent(PREFIX + "action." + action, null, app, Audio300770_PlaylistManager.class);
	}

	Intent load(Long maxAge) {
		Intent intent = intent("LOAD").putExtra(EXTRA + "FILENAME", FILE);
		// Without MAX_AGE the manager uses its own limit, under which a file a day and a minute
		// old is stale.
		return maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * The track types come from the given array so a test can pass a wrong one;
	 * SAVE_AFTER_EXPANDING makes a successful expansion also write FILE.
	 */
	Intent expand(int typesResId) {
		return intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio300770_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio300770_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio300770_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesResId)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** The empty playlist a page sets as current before it asks for EXPAND. */
	static Playlist seed(String id) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Sample tones");
		// Set so the tests can check that the description survives a save and a load.
		expander.description = "Three tones";
		return expander.build();
	}

	static void assertBroadcast(Intent intent, String action, String extra, String value) {
		assertEquals(PREFIX + "broadcast." + action, intent.getAction());
		assertEquals(value, intent.getStringExtra(EXTRA + extra));
	}

	@Test
	public void expandBuildsThePageTracksAndSavesThemForALaterLoad() {
		Playlist seed = seed(PAGE);
		// EXPAND fills the list already set as current; with none set it fails with
		// ERROR_EXPANDING, as a later test shows.
		Audio300770_PlaylistManager.setCurrentPlaylist(seed);

		List<Intent> sent = run(expand(R.array.Audio300770_track_types));
		// Two broadcasts, expanded then saved, in that order.
		assertEquals(2, sent.size());
		assertBroadcast(sent.get(0), "PLAYLIST_EXPANDED", "PLAYLIST_ID", PAGE);
		assertBroadcast(sent.get(1), "PLAYLIST_SAVED", "FILENAME", FILE);
		assertEquals(PlaylistStatus.SAVED, Audio300770_PlaylistManager.getStatus(app));
		// expandedPlaylist is the seed object itself, filled in place.
		assertSame(seed, AudioService.expandedPlaylist);
		Playlist expanded = Audio300770_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());
		AudioItem second = expanded.getItem(1);
		assertEquals("audio/tone_b.wav", second.uri);
		assertEquals("Tone B", second.title);
		assertEquals("Sample track 2 of Audio300770", second.description);
		assertEquals(AudioItem.Type.ASSET, second.type);

		// Cleared so the load must build its list from FILE.
		Audio300770_PlaylistManager.setCurrentPlaylist(null);
		sent = run(load(null));
		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), "PLAYLIST_LOADED", "FILENAME", FILE);
		assertEquals(PAGE, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio300770_PlaylistManager.getStatus(app));
		Playlist loaded = Audio300770_PlaylistManager.getCurrentPlaylist();
		assertSame(loaded, AudioService.loadedPlaylist);
		assertEquals("Sample tones", loaded.title);
		assertEquals("Three tones", loaded.description);
		assertEquals(4, loaded.size());
		// Loaded items match the expanded ones in order, field by field.
		for (int i = 0; i < 4; i++) {
			assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
			assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
			assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
			assertEquals(expanded.getItem(i).type, loaded.getItem(i).type);
		}
	}

	/**
	 * A failed load sends exactly one PLAYLIST_NOT_LOADED carrying the status name and file name,
	 * records that status, and leaves no current playlist.
	 */
	void assertNotLoaded(Long maxAge, PlaylistStatus status) {
		List<Intent> sent = run(load(maxAge));
		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), "PLAYLIST_NOT_LOADED", "STATUS", status.name());
		assertEquals(FILE, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(status, Audio300770_PlaylistManager.getStatus(app));
		assertNull(Audio300770_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadTellsAMissingStaleOrUnreadableFileApart() throws Exception {
		// Nothing has been saved yet.
		assertNotLoaded(null, PlaylistStatus.NOT_FOUND);

		new Playlist.PlaylistLoader(seed("id")).save(app, FILE);
		File file = app.getFileStreamPath(FILE);
		// Back-dates the file by 86400000 ms (24 hours) plus one minute; both the default limit
		// and an explicit 86400000 find it stale.
		file.setLastModified(System.currentTimeMillis() - 86400000L - 60000L);
		assertNotLoaded(null, PlaylistStatus.STALE);
		assertNotLoaded(86400000L, PlaylistStatus.STALE);

		// A max age of 0, as in the page's createLoadIntent, takes the file however old
		List<Intent> sent = run(Audio300770_PlaylistManager.createLoadIntent(app, FILE));
		assertBroadcast(sent.get(0), "PLAYLIST_LOADED", "PLAYLIST_ID", "id");
		assertEquals(PlaylistStatus.FRESH, Audio300770_PlaylistManager.getStatus(app));

		Audio300770_PlaylistManager.setCurrentPlaylist(null);
		// Valid JSON whose "items" is a number, which the loader reports as ERROR_LOADING.
		try (FileOutputStream out = new FileOutputStream(file)) { out.write("{\"items\": 3}".getBytes("UTF-8")); }
		assertNotLoaded(null, PlaylistStatus.ERROR_LOADING);

		// A LOAD with no FILENAME extra ends in an ERROR broadcast rather than
		// PLAYLIST_NOT_LOADED.
		sent = run(intent("LOAD"));
		assertBroadcast(sent.get(0), "ERROR", "STATUS", PlaylistStatus.ERROR_LOADING.name());
	}

	@Test
	public void cancelEndsTheLoadOrExpansionInHand() throws Exception {
		new Playlist.PlaylistLoader(seed("id")).save(app, FILE);
		// CANCEL first, then a load: the load sends one ERROR with CANCELLED_LOADING and loads
		// nothing, though the file exists.
		List<Intent> sent = run(intent("CANCEL"), load(null));
		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), "ERROR", "STATUS", PlaylistStatus.CANCELLED_LOADING.name());
		assertEquals(FILE, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio300770_PlaylistManager.getStatus(app));
		assertNull(Audio300770_PlaylistManager.getCurrentPlaylist());

		Playlist seed = seed("id");
		Audio300770_PlaylistManager.setCurrentPlaylist(seed);
		// The same for expansion, where the current playlist stays the same seed object.
		sent = run(intent("CANCEL"), expand(R.array.Audio300770_track_types));
		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), "ERROR", "STATUS", PlaylistStatus.CANCELLED_EXPANDING.name());
		assertEquals("id", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio300770_PlaylistManager.getStatus(app));
		assertSame(seed, Audio300770_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandAndSaveFailuresAreBroadcastAsErrors() {
		// setUp left no current playlist, so EXPAND fails.
		List<Intent> sent = run(expand(R.array.Audio300770_track_types));
		assertBroadcast(sent.get(0), "ERROR", "STATUS", PlaylistStatus.ERROR_EXPANDING.name());

		// track types the expander does not know
		Audio300770_PlaylistManager.setCurrentPlaylist(seed("id"));
		// The titles array passed as track types gives strings the expander rejects, and it fails
		// before saving, so FILE is never written.
		sent = run(expand(R.array.Audio300770_track_titles));
		assertEquals(1, sent.size());
		assertBroadcast(sent.get(0), "ERROR", "STATUS", PlaylistStatus.ERROR_EXPANDING.name());
		assertEquals("id", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(false, app.getFileStreamPath(FILE).exists());

		Audio300770_PlaylistManager.setCurrentPlaylist(null);
		// SAVE with no current playlist fails with ERROR_SAVING.
		sent = run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		assertBroadcast(sent.get(0), "ERROR", "STATUS", PlaylistStatus.ERROR_SAVING.name());
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio300770_PlaylistManager.getStatus(app));
	}
}
