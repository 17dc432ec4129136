/*
 * Runs the same two checks against sixteen page ids, each of which has its own generated
 * PlaylistManager class. expand finds the manager's static playlist setter by signature, seeds a
 * current playlist, and hands the manager an EXPAND that carries the page's four track array ids.
 * The first test checks the single PLAYLIST_EXPANDED broadcast and the expanded descriptions. The
 * second sends a CANCEL first and expects one ERROR broadcast with status CANCELLED_EXPANDING.
 * Broadcasts are collected by a receiver registered through PlaylistManagerTest.listen, and
 * tearDown unregisters it from LocalBroadcastManager.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each page's PlaylistManager expands that page's track arrays (its static API names differ). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AllPlaylistManagersTest {

	/**
	 * Each run is named from its id, e.g. Audio55696.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static Collection<Object[]> pages() {
		List<Object[]> pages = new ArrayList<>();
		// Sixteen ids. Each yields the class Audio<id>_PlaylistManager, the action prefix
		// Audio<id>.PlaylistManager. and the arrays Audio<id>_track_*.
		for (String id : "55696 55826 55828 55830 55832 55833 55844 55847 55849 55854 89212 89247 89248 89249 89250 89251".split(" ")) {
			pages.add(new Object[] {id});
		}
		return pages;
	}

	static final String EXTRA = "com.mivorio.dev385961.app439973.PlaylistManager.extra.";

	final String page;
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	public AllPlaylistManagersTest(String page) {
		this.page = page;
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	/**
	 * Finds the method by signature because its name differs from page to page: static, with the
	 * given return type, and with exactly the given parameter types. The first match in
	 * getDeclaredMethods order wins. A void return type is reported as a missing setter in the
	 * error, any other as a missing getter.
	 */
	static Method staticMethod(Class<?> manager, Class<?> returns, Class<?>... parameters) {
		for (Method method : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
					&& Arrays.equals(method.getParameterTypes(), parameters)) {
				return method;
			}
		}
		throw new AssertionError(manager + " has no static playlist " + (returns == void.class ? "setter" : "getter"));
	}

	int array(String name) {
		// For example, page 55696 and the name files give Audio55696_track_files. getIdentifier
		// returns 0 when no such array exists.
		return app.getResources().getIdentifier("Audio" + page + "_track_" + name, "array", app.getPackageName());
	}

	/**
	 * Makes the seeded playlist of the id the manager's current one and hands the manager the
	 * page's EXPAND, after a CANCEL when asked, as its worker would.
	 */
	void expand(Class<?> manager, String prefix, String id, boolean cancelFirst) throws Exception {
		PlaylistManagerTest.listen(app, receiver, prefix);
		staticMethod(manager, void.class, Playlist.class).invoke(null, PlaylistManagerTest.seed(id));
		Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager)
				.putExtra(EXTRA + "FILES_RES_ID", array("files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
		// Only onCreate runs here. onHandleIntent is then called by reflection on the test thread,
		// so the expansion finishes before the looper is idled.
		Service service = Robolectric.buildService(manager.asSubclass(Service.class), expand).create().get();
		if (cancelFirst) {
			// Delivered through onStartCommand with start id 1, so the manager sees the CANCEL
			// before it handles the EXPAND.
			service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 1);
		}
		manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, expand);
		// Runs the main looper so the local broadcasts the manager posted reach the receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void expandsItsPageTrackArrays() throws Exception {
		Class<?> manager = Class.forName("com.mivorio.dev385961.app439973.Audio" + page + "_PlaylistManager");
		String prefix = "com.mivorio.dev385961.app439973.Audio" + page + ".PlaylistManager.";
		String id = "com.mivorio.dev385961.app439973.Audio" + page;
		expand(manager, prefix, id, false);

		// Exactly one broadcast is expected, with no error sent alongside it.
		assertEquals(1, broadcasts.size());
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist expanded = (Playlist) staticMethod(manager, Playlist.class).invoke(null);
		String[] descriptions = app.getResources().getStringArray(array("descriptions"));
		assertEquals(descriptions.length, expanded.size());
		for (int i = 0; i < descriptions.length; i++) {
			assertEquals(descriptions[i], expanded.getItem(i).description);
		}
		// Also compared with a fixed text, so an empty or mismatched page array fails instead of
		// only agreeing with itself.
		assertEquals("Sample track 1 of Audio" + page, expanded.getItem(0).description);
	}

	@Test
	public void anExpandAfterACancelIsReportedCancelledOnce() throws Exception {
		Class<?> manager = Class.forName("com.mivorio.dev385961.app439973.Audio" + page + "_PlaylistManager");
		String prefix = "com.mivorio.dev385961.app439973.Audio" + page + ".PlaylistManager.";
		// Any playlist id serves here, since only the ERROR broadcast and its status are checked.
		expand(manager, prefix, "id", true);

		assertEquals(1, broadcasts.size());
		assertEquals(prefix + "broadcast.ERROR", broadcasts.get(0).getAction());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
	}
}
