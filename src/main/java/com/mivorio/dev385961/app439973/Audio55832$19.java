/*
 * Posted by onPrepareDialog when dialog 3 opens with no pending item. It closes that dialog and
 * tells the user track info is unavailable.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio55832$19 implements Runnable {
    final Audio55832 this$0;

    Audio55832$19(Audio55832 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
