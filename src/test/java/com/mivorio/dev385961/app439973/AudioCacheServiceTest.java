/*
 * Drives AudioCacheService through its start intents and its binder, with a loopback HTTP server
 * serving a temporary folder and a local broadcast receiver recording what the service announces.
 * Each test starts or binds a service, then runStartedServices builds and runs each IntentService
 * the app started, idling its worker looper and then the main looper so broadcasts arrive before
 * the assertions. Every service made is kept in a list and destroyed in tearDown, where the map
 * registered under audio_cache.dat is also cleared, so no state carries into the next test.
 */
package com.mivorio.dev385961.app439973;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.ReplacementServer;

/**
 * AudioCacheService started by the intents the audio pages send (or bound, as they bind it); the
 * services it starts are run from the started intents; downloads go to the loopback
 * ReplacementServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name used here; broadcast() takes names without it.
	 */
	private static final String P = "com.mivorio.dev385961.app439973.";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	private Application app;
	private HttpServer server;
	private final List<Intent> broadcasts = new ArrayList<>();
	/** Ended in tearDown, so that their receivers hear no later test. */
	private final List<AudioCacheService> services = new ArrayList<>();

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		File audio = data.newFolder("audio");
		// The only file served, used to give the service an HTML answer where it expects audio.
		Files.write(new File(audio, "7.html").toPath(), "<html><body>status</body></html>".getBytes("UTF-8"));
		// Port 0 lets the system pick a free port, which url() reads back; paths resolve under the
		// folder's root, so /audio/7.html is the file above.
		server = ReplacementServer.start(0, data.getRoot());
		IntentFilter filter = new IntentFilter();
		// Each cache broadcast and download progress lands in broadcasts, in arrival order.
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED"})
			filter.addAction(P + "AudioCache.broadcast." + action);
		filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// AsyncTasks run inline on the calling thread, so their results are in place when a call
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop(0);
		for (AudioCacheService service : services) {
			service.onDestroy();
		}
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	private String url(String name) {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/audio/" + name;
	}

	private Intent pageIntent(String action, String uri) {
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
	}

	private AudioCacheService start(Intent intent) {
		// Creates the service and delivers the intent once, with no flags and start id 1.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().withIntent(intent).startCommand(0, 1).get();
		services.add(service);
		return service;
	}

	/** As a page binds it. */
	private AudioCacheService bind() {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		services.add(service);
		// The page reaches the service through the binder's reference, so the test does too.
		return (AudioCacheService) ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
	}

	/** Runs a started IntentService through onStartCommand and waits for its worker. */
	private void run(ServiceController<? extends IntentService> controller, Intent intent) {
		controller.withIntent(intent).startCommand(0, 1);
		// The IntentService's own looper holds the queued intent; idling it runs the work before
		// the main looper delivers what was posted.
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void runStartedServices() throws ClassNotFoundException {
		// The queue is read again after each run, so services started by a run are also run; the
		// loop ends when none remain.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			run(Robolectric.buildService(type).create(), intent);
		}
	}

	private Intent broadcast(String action) {
		// Returns the first matching broadcast, or null if none came.
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(P + action))
				return intent;
		return null;
	}

	@Test
	public void refusesHtmlAnswer() throws Exception {
		String uri = url("7.html");
		AudioCacheService service = start(pageIntent("DOWNLOAD", uri));
		runStartedServices();

		Intent error = broadcast("AudioCache.broadcast.ERROR");
		assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
		assertFalse(service.getItem(uri).cached);
		// Nothing may be left in the audio folder after a refused download.
		assertEquals(0, new File(app.getFilesDir(), "audio").list().length);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void savedCacheLoadsInNewService() throws Exception {
		String uri = url("track.mp3");
		AudioCacheService first = bind();
		// Gives the bound service an entry to save: queued state and position 4200.
		first.setState(uri, CacheItem.CacheState.QUEUED);
		first.setSavedPosition(uri, 4200);
		first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FILENAME", "audio_cache.dat"), 0, 1);
		runStartedServices();
		assertEquals("audio_cache.dat", broadcast("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

		// A new process: nothing published, the map comes from the file.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService second = start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FILENAME", "audio_cache.dat"));
		runStartedServices();
		// Points the new service at the map just loaded from the file, whose entry must keep state
		// and position.
		second.setGlobalCacheFile("audio_cache.dat");

		assertTrue(second.contains(uri));
		assertEquals(CacheItem.CacheState.QUEUED, second.getItem(uri).state);
		assertEquals(4200, second.getItem(uri).position);
	}

	@Test
	public void mergesOldPageCacheOnce() throws Exception {
		String uri = url("old.mp3");
		File old = app.getFileStreamPath("Audio300770_cache.dat");
		// An old per-page cache file in JSON, keyed by the track's URI.
		Files.write(old.toPath(), ("{\"" + uri + "\":{\"state\":\"DOWNLOADED\",\"cached\":true,\"fileName\":\"1_old.mp3\",\"position\":0}}").getBytes("UTF-8"));
		AudioCacheService service = bind();
		service.setGlobalCacheFile("audio_cache.dat");
		// Naming the old page's file starts its load; the entries are merged into the global map
		// and the old file is removed.
		service.setCacheFile("Audio300770_cache.dat");
		runStartedServices();

		assertEquals("Audio300770_cache.dat", broadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.getItem(uri).cached);
		assertEquals("1_old.mp3", service.getItem(uri).fileName);
		assertFalse(old.exists());
		assertTrue(AudioCacheService.getCache("audio_cache.dat").contains(uri));

		// Never asked for again, also by a new service.
		bind().setCacheFile("Audio300770_cache.dat");
		// A second service given the same old file name starts nothing more.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
