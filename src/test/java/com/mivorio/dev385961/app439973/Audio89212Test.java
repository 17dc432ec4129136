/*
 * Checks that sharing a track from the Audio89212 page puts the album first, then the artist, then
 * the year in the text it sends.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Audio89212 differs from the other audio pages on purpose. */
@RunWith(RobolectricTestRunner.class)
public class Audio89212Test extends AudioPageHarness {

	public Audio89212Test() {
		super("Audio89212");
	}

	@Test
	public void aSharedTrackNamesItsAlbumBeforeItsArtist() {
		open();
		// list() measures and lays out the list, so the view holder at position 1 exists for the
		// context menu below.
		RecyclerView list = list();
		// the details a saved playlist carries for a track
		AudioItem track = ((PlaylistAdapter) list.getAdapter()).getItem(1);
		track.artist = "The Tones";
		track.album = "Live";
		track.year = "2024";

		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		// The context menu is built on the track's item view itself, so its entries carry that
		// track.
		list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Every entry in group 4 is selected, not only the first one found.
			if (menu.getItem(i).getGroupId() == 4) {
				page.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
			}
		}
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// With album "Live", artist "The Tones" and year "2024", the expected text reads "(Live,
		// The Tones, 2024)" after the track name.
		assertEquals("Listening to Tone B (Live, The Tones, 2024)", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
