package com.mivorio.dev385961.app439973;

import android.app.Application;

/**
 * Stand-in for the push-service base application (AirBop over GCM). The push service is not
 * rebuilt here: this base registers for nothing, and the app runs without push messages.
 */
public class AirBopApplication extends Application {
}
