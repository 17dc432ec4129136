/*
 * Runs the same two tests once for each page name listed in pages, using AudioPageHarness for
 * opening pages, reading rows, settling, restarting, and the audio service and cache it shares.
 * The first test checks the page's title, its five rows and its menu, then taps row 1 and follows
 * playback into the service and the page's own views. The second test writes a cache entry and its
 * file, then restarts offline and online to check whether the entry survives.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each audio page but Audio300770, opened from the main screen: its manager builds the page's
 * list of its own tracks, which the page can refresh; the page plays one and goes to it, and
 * after a new start keeps a download offline and forgets one whose file is gone.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FullAudioPagesTest extends AudioPageHarness {

	/**
	 * Each name becomes the test's display name through "{0}" and is passed to the constructor.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> pages() {
		return Arrays.asList(new Object[][] {
				{"Audio55696"},
				{"Audio55826"},
				{"Audio55828"},
				{"Audio55830"},
				{"Audio55832"},
				{"Audio55833"},
				{"Audio55844"},
				{"Audio55847"},
				{"Audio55849"},
				{"Audio55854"},
				{"Audio89212"},
				{"Audio89247"},
				{"Audio89248"},
				{"Audio89249"},
				{"Audio89250"},
				{"Audio89251"},
		});
	}

	public FullAudioPagesTest(String name) {
		super(name);
	}

	@Test
	public void opensFromTheMainScreenWithItsOwnTracksAndPlaysOne() {
		open();
		// The title is the name with a space after "Audio", e.g. "Audio55696" shows as "Audio
		// 55696".
		assertEquals(name.replace("Audio", "Audio "), ((android.support.v7.app.AppCompatActivity) page).getSupportActionBar().getTitle().toString());
		RecyclerView list = list();
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals("Tone B", text(list, 1, R.id.row_title));
		assertEquals("Sample track 2 of " + name, text(list, 1, R.id.row_description));
		assertEquals("Live tones", text(list, 4, R.id.row_title));
		assertNotNull(shadowOf(page).getOptionsMenu().findItem(R.id.refresh));
		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		// With nothing playing, going to the current track shows this toast instead.
		assertEquals(page.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		settle();
		assertTrue(audio.isPlaying());
		assertEquals("Tone B", audio.getCurrentItem().title);
		// The playlist id ends in the page name after its last dot.
		assertEquals(name, audio.getPlaylist().id.substring(audio.getPlaylist().id.lastIndexOf('.') + 1));
		assertEquals("Tone B", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
		// Reset so the count below covers only the second menu click; zero toasts means the page
		// went to the track.
		ShadowToast.reset();
		shadowOf(page).clickMenuItem(R.id.goto_current_track);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void afterANewStartKeepsADownloadOfflineAndForgetsOneWhoseFileIsGone() throws IOException {
		open();
		String uri = "http://localhost:8000/audio/tone_c.wav";
		// Marks the entry downloaded under a file name, then writes a one-byte file at that name's
		// cache path.
		cache.setCached(uri, true);
		cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
		cache.getItem(uri).fileName = "tone_c.wav";
		File file = new File(cache.getCachePath("tone_c.wav"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[] {1});
		endApp();
		// With the file present, a restart offline keeps the entry cached.
		openOffline();
		assertTrue(cache.getItem(uri).cached);
		endApp();
		// delete returning true confirms the file existed; after the next start without it, the
		// entry is no longer cached.
		assertTrue(file.delete());
		open();
		assertFalse(cache.getItem(uri).cached);
	}
}
