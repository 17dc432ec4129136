package com.mivorio.dev385961.app439973;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Opens an audio page by name from the main screen, with AudioService and AudioCacheService bound
 * as the page binds them, and runs the services it starts.
 */
abstract class AudioPageHarness {
	final String name;
	final Application app = RuntimeEnvironment.getApplication();
	AudioService audio;
	AudioCacheService cache;
	ActivityController<? extends Activity> controller;
	Activity page;

	AudioPageHarness(String name) {
		this.name = name;
	}

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent bindCache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		audio.onDestroy();
		cache.onDestroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
	}

	/** Opens the page from the main screen's list and runs the services it starts. */
	void open() {
		MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
		int position = 0;
		while (!MivorioMainActivity.PAGES[position].page.getSimpleName().equals(name)) {
			position++;
		}
		((ListView) main.findViewById(R.id.page_list)).performItemClick(null, position, position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		controller = Robolectric.buildActivity(MivorioMainActivity.PAGES[position].page.asSubclass(Activity.class), intent).setup();
		page = controller.get();
		settle();
	}

	/** Ends the app, its services' saves done, so that the next start finds no cache map published. */
	void endApp() {
		controller.pause().stop().destroy();
		audio.onDestroy();
		cache.onDestroy();
		settle();
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache(name + "_cache.dat", null);
		setUp();
	}

	/** Opens the page with the device off the network, which is back once the page has settled. */
	void openOffline() {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		open();
		shadowOf(connectivity).setActiveNetworkInfo(network);
	}

	/** Runs the services started (and bound, which are recorded too) meanwhile. */
	void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			dispatch(intent);
		}
	}

	void dispatch(Intent intent) {
		String name = intent.getComponent().getClassName();
		if (name.equals(AudioService.class.getName())) {
			audio.onStartCommand(intent, 0, 1);
		} else if (name.equals(AudioCacheService.class.getName())) {
			if (intent.getAction() != null) {
				cache.onStartCommand(intent, 0, 1);
			}
		} else {
			run(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services started meanwhile up to the next one of the type, and returns its intent. */
	Intent next(Class<?> type) {
		Intent intent;
		while (!(intent = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(type.getName())) {
			dispatch(intent);
		}
		return intent;
	}

	void run(Intent... intents) {
		try {
			Class<? extends IntentService> type = Class.forName(intents[0].getComponent().getClassName()).asSubclass(IntentService.class);
			ServiceController<? extends IntentService> service = Robolectric.buildService(type).create();
			for (Intent intent : intents) {
				service.withIntent(intent).startCommand(0, 1);
			}
			shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	RecyclerView list() {
		RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	String text(RecyclerView list, int index, int id) {
		return ((TextView) list.findViewHolderForAdapterPosition(index).itemView.findViewById(id)).getText().toString();
	}
}
