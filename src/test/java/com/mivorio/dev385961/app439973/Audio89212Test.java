package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Where Audio89212 differs from the other audio pages on purpose. */
@RunWith(RobolectricTestRunner.class)
public class Audio89212Test {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
	ActivityController<Audio89212> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		audio.onDestroy();
		cache.onDestroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	@Test
	public void aSharedTrackNamesItsAlbumBeforeItsArtist() {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
		Intent bindCache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
		controller = Robolectric.buildActivity(Audio89212.class).setup();
		Audio89212 page = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// the details a saved playlist carries for a track
		AudioItem track = ((PlaylistAdapter) list.getAdapter()).getItem(1);
		track.artist = "The Tones";
		track.album = "Live";
		track.year = "2024";

		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		list.findViewHolderForAdapterPosition(1).itemView.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 4) {
				page.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
			}
		}
		Intent send = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Tone B (Live, The Tones, 2024)", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
