/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio55844$19 implements Runnable {
  final Audio55844 this$0;

  Audio55844$19(Audio55844 audio) {
    this$0 = audio;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
