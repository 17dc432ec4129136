/*
 * Closes dialog 3 and tells the user, with a long toast, that track info could not be fetched.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio89248$19 implements Runnable {
    final Audio89248 owner;

    Audio89248$19(Audio89248 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
