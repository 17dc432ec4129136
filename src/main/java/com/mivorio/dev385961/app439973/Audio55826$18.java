/*
 * Replaces dialog 3 with dialog 2, showing the item's own title and description with artist,
 * album, year and shoutcast blank, then logs an analytics event labelled as an AssetFileDescriptor
 * error.
 */
package com.mivorio.dev385961.app439973;

final class Audio55826$18 implements Runnable
{
   final Audio55826 audio;
   final AudioItem item;
   
   Audio55826$18(Audio55826 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      audio.removeDialog(3);

      Audio55826.clearTrackInfo(audio);
      Audio55826.refreshTrackInfo(audio);

      // These fields are set after the clear and refresh calls and before updateTrackInfoViews, so
      // the views show the item's own title and description.
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      Audio55826.updateTrackInfoViews(audio);
      
      audio.showingTrackInfo = true;
      audio.showDialog(2);
      
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
