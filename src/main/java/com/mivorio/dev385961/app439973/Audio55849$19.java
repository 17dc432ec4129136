/*
 * Runnable that closes dialog 3 and tells the user track info is unavailable.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio55849$19
        implements Runnable {
    final Audio55849 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audio55849$19(Audio55849 audio55849) {
        activity = audio55849;
    }
}
