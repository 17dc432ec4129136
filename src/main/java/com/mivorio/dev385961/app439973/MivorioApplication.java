/*
 * Application subclass that installs multidex support on attach and keeps the application context
 * and resources in static fields for static callers. At creation it initializes analytics and the
 * ad manager.
 */
package com.mivorio.dev385961.app439973;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {

	private static Resources resources;
	private static Context appContext;

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * A true flag disables both telemetry and analytics, while false enables both and starts
	 * analytics with the given context.
	 */
	static void updateAnalytics(Context context, boolean trackByFreq) {
		if (trackByFreq) {
			Telemetry.disable();
			Analytics.disable(MivorioApplication.getAppContext());
			return;
		}
		Telemetry.enable(MivorioApplication.getAppContext());
		Analytics.enable(MivorioApplication.getAppContext());
		Analytics.start(context);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installing here, before onCreate, lets classes in secondary dex files load during
		// application startup.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.resources = getResources();
		this.appContext = getApplicationContext();

		Analytics.initialize(this);

		AdManager.init();

	}

}
