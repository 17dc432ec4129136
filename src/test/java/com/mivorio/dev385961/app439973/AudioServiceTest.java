/*
 * Drives AudioService through the intents and broadcasts an audio page uses, with Robolectric's
 * main looper paused so the test controls time. setUp makes every media source last LENGTH ms and
 * registers a receiver that records each broadcast in arrival order. It then binds the service
 * with a START intent and hands it a three-track asset list with autoplay off. Tests call send to
 * deliver a start command and run queued work, and play to advance the clock so tracks complete.
 * They then read states, titles and extras back from the recorded broadcasts. handOver must run
 * before send, and broadcasts must be cleared before counting only later ones.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** AudioService bound and started by the intents an audio page sends, on three bundled tones. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefixes that form full action, extra and broadcast names when joined with a suffix; a
	 * mismatch with the service's names makes the filter or the extras silently miss.
	 */
	static final String ACTION = "com.mivorio.dev385961.app439973.audio.action.";
	static final String EXTRA = "com.mivorio.dev385961.app439973.extra.";
	static final String BROADCAST = "com.mivorio.dev385961.app439973.broadcast.";
	static final String PAGE = "com.mivorio.dev385961.app439973.Audio300770";
	/**
	 * Duration in ms that the media info provider gives every source, so play(LENGTH) runs exactly
	 * one track to its completion.
	 */
	static final int LENGTH = 1000;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the receiver got, in order; received and actions read this list, and a test
	 * clears it to look only at what follows.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * The instance reached through the binder's reference, which the tests call directly for
	 * getters, modes and onStartCommand.
	 */
	AudioService service;
	Playlist playlist;

	@Before
	public void setUp() {
		// every track lasts LENGTH ms and is prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		// the page's AudioServiceReceiver filter
		IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
		// The four further actions the page listens for; without them only state changes would be
		// recorded.
		for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		// Matches the page's filter; an intent carrying this category would not match a filter
		// without it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

		// the page binds with START and PLAYER_TYPE, then hands over its list
		Intent start = new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0);
		// create() runs onCreate with the START intent attached, and onBind returns the binder
		// whose serviceReference leads back to the service instance.
		AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
		service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceReference.get();
		// Tracks 0, 1 and 2 are titled Tone A, Tone B and Tone C; the tests refer to them by these
		// indices.
		playlist = new Playlist.PlaylistExpander(PAGE, "Sample tones").addTracks(
				new String[] {"audio/tone_a.wav", "audio/tone_b.wav", "audio/tone_c.wav"}, new String[] {"Tone A", "Tone B", "Tone C"},
				new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
		handOver(playlist);
	}

	@After
	public void tearDown() {
		// Stops the receiver from adding to broadcasts once the test is over.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * Hands over a list as the page does, from index 0 and without autoplay, so nothing plays
	 * until a play action arrives.
	 */
	void handOver(Playlist list) {
		service.setPlaylist(list);
		service.startPosition = 0;
		service.setAutoPlay(false);
	}

	void send(String action, int track) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative track leaves TRACK_INDEX out, as the previous action is sent with -1.
		if (track >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", track);
		}
		// Called directly with startId 1; play(0) then runs the work already queued on the main
		// looper without moving the clock, so preparing and the first broadcasts happen before the
		// caller asserts.
		service.onStartCommand(intent, 0, 1);
		play(0);
	}

	/** Lets the player run for ms. */
	void play(int ms) {
		// idleFor advances the paused looper's clock by ms and runs everything due by then,
		// including the shadow player's completion callbacks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	List<String> received(String action, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if ((BROADCAST + action).equals(intent.getAction())) {
				// String.valueOf turns a missing extra into "null" instead of throwing.
				values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
			}
		}
		return values;
	}

	List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Strips the shared prefix so sequences compare as short names such as STATE_CHANGED.
			actions.add(intent.getAction().substring(BROADCAST.length()));
		}
		return actions;
	}

	List<String> states() {
		return received("STATE_CHANGED", "STATE");
	}

	String title() {
		// Null when nothing is current, as after the list ends with repeat off.
		return service.getCurrentItem() == null ? null : service.getCurrentItem().title;
	}

	@Test
	public void atTheEndOfTheListRepeatOffStopsOneRepeatsTheTrackAllStartsOver() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		play(LENGTH);
		assertEquals("Tone C", title());
		// One broadcast when track 2 starts and one when it repeats, hence two equal entries.
		assertEquals(Arrays.asList("Tone C", "Tone C"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, the end of the last track wraps to index 0.
		play(LENGTH);
		assertEquals("Tone A", title());
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Plays the last track again; with repeat OFF, its end stops the service and clears the
		// current item.
		send(service.getPlayAction(), 2);
		play(LENGTH);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		// Reads only the last state, since the earlier plays also broadcast Preparing and Playing.
		assertEquals("Stopped", states().get(states().size() - 1));
	}

	@Test
	public void shuffleKeepsTheRowsAndTheTrackAndPlaysEachOtherOnceMore() {
		send(service.getPlayAction(), 1);
		AudioItem playing = service.getCurrentItem();
		// as the page's setShuffleMode does
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// Shuffling keeps the playing item current and its row index at 1.
		assertSame(playing, service.getCurrentItem());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(Arrays.asList("Preparing", "Playing"), states());

		play(LENGTH);
		play(LENGTH);
		// Holds Tone B from the send, then the two tracks the shuffled order reached; as a set it
		// equals all three, so each was played once.
		List<String> titles = received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT");
		assertEquals(new HashSet<>(Arrays.asList("Tone A", "Tone B", "Tone C")), new HashSet<>(titles));
		// previous walks the same order back, and the rows keep theirs
		send(service.getPreviousAction(), -1);
		assertEquals(titles.get(1), title());
		assertEquals(titles.get(1), playlist.getItem(playlist.getCurrentIndex()).title);
		// The rows keep their order: index 2 still holds Tone C.
		assertEquals("Tone C", playlist.getItem(2).title);
		play(LENGTH);
		assertEquals(titles.get(2), title());
		play(LENGTH);
		// This test sets no repeat mode, and the service stops after the last track in shuffled
		// order ends.
		assertTrue(service.isStopped());
	}

	@Test
	public void streamsUrlsPlaysDownloadedTracksFromTheirFileAndReportsTracksItCannotPlay() throws IOException {
		String remote = "http://localhost/audio/tone_a.mp3", downloaded = "http://localhost/audio/tone_b.mp3";
		String missing = "http://localhost/audio/missing.mp3";
		// AudioCacheService's shared index has the second track's file; its URL would fail
		AudioCacheMap cache = new AudioCacheMap(null);
		File file = new File(cache.createPath(downloaded));
		// Both calls return true only when the directories and the file are new, so a leftover
		// from an earlier run fails here.
		assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
		cache.setPath(downloaded, file.getPath());
		cache.setDownloaded(downloaded, true);
		AudioCacheService.registerCache("audio_cache.dat", cache);
		// Any data source set to these URLs throws, so track 1 can play only from its cached file,
		// and track 2 cannot play.
		ShadowMediaPlayer.addException(DataSource.toDataSource(downloaded), new IOException("offline"));
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
		handOver(new Playlist.PlaylistExpander(PAGE, "Remote").addTracks(new String[] {remote, downloaded, missing},
				new String[] {"Remote", "Downloaded", "Missing"}, new String[] {"", "", ""},
				new String[] {"stream", "url", "url"}).build());
		try {
			send(service.getPlayAction(), 0);
			// Track 0 has type "stream" and is reported as streaming.
			assertTrue(service.isPlaying() && service.isStreaming());
			send(service.getPlayAction(), 1);
			// Playing while not streaming shows the service used the cached file rather than the
			// failing URL.
			assertTrue(service.isPlaying() && !service.isStreaming());
		} finally {
			// Runs in finally so the registration is replaced with null even when an assertion
			// above fails.
			AudioCacheService.registerCache("audio_cache.dat", null);
		}
		// Cleared so the assertions below see only what the unplayable track sends.
		broadcasts.clear();
		send(service.getPlayAction(), 2);
		// One state change and then the error, in that order, with no Preparing broadcast before
		// them.
		assertEquals(Arrays.asList("STATE_CHANGED", "ERROR"), actions());
		assertEquals(Arrays.asList("Stopped"), states());
		assertEquals(Arrays.asList(app.getString(R.string.error_unable_to_play_track)), received("ERROR", "ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayRequestForAnotherListLoadsThatListAndPlaysIt() throws IOException {
		new Playlist.PlaylistLoader(playlist).save(app, "Audio300770_playlist.json");
		// The service now holds a list whose id differs from the request's PLAYLIST_ID, the case
		// that makes it ask for a load.
		handOver(new Playlist.PlaylistExpander("another page", "Other").build());
		// the play intent of a page's "download and play" (menu group 11)
		Intent load = Audio300770_PlaylistManager.createLoadIntent(app, "Audio300770_playlist.json");
		Intent request = new Intent(ACTION + "PLAY", null, app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYER_TYPE", 0).putExtra(EXTRA + "PLAYLIST_ID", PAGE)
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(request, 0, 1);
		// The service holds no list with that id, so it does not play yet.
		assertTrue(service.isStopped());

		// Robolectric records the service the PendingIntent starts, which must be the load intent.
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());
		// Runs the manager's work on the test thread; play(0) then delivers its broadcasts, after
		// which the service holds the loaded list and plays index 2.
		Robolectric.buildService(Audio300770_PlaylistManager.class, sent).create().get().onHandleIntent(sent);
		play(0);
		assertEquals(PAGE, service.getPlaylist().id);
		assertEquals("Tone C", title());
		assertTrue(service.isPlaying());
	}
}
