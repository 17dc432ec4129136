/*
 * Forwards a metadata fetch for one audio item to Audio55826: a result shows the track info, and
 * an error keeps the returned HTML only for codes -3 and -1.
 */
package com.mivorio.dev385961.app439973;

final class Audio55826$16 implements MetadataFetchTask.ResultListener
{
   final Audio55826 audio;
   final AudioItem item;
   
   Audio55826$16(Audio55826 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onResult(ShoutcastInfo result)
   {
      Audio55826.showTrackInfo(audio, item, result);
   }
   
   @Override
   public final void onError(String html, int err)
   {
      if (err != -3 && err != -1)
      {
         return;
      }
      audio.lastBadHtml = html;
   }
   
}
