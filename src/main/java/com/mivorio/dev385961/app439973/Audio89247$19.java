/*
 * Closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio89247$19 implements Runnable {
    Audio89247$19(Audio89247 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio89247 owner;
}
