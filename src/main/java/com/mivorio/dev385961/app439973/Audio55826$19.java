/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev385961.app439973;

import android.widget.Toast;

final class Audio55826$19 implements Runnable
{
   final Audio55826 audio;
   
   Audio55826$19(Audio55826 audio)
   {
      this.audio = audio;
   }
   
   @Override
   public final void run()
   {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
