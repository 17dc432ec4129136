/*
 * Takes a metadata lookup result for a non-stream track, fills the activity's track-info fields,
 * drops the finished task and pending item, and swaps progress dialog 3 for track-info dialog 2.
 */
package com.mivorio.dev385961.app439973;

final class Audio55826$17 implements MetadataListener
{
   final Audio55826 audio;
   final AudioItem item;
   
   Audio55826$17(Audio55826 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onMetadata(MediaMetadata result)
   {
      // Dialog 3 is removed before dialog 2 is shown.
      audio.removeDialog(3);

      Audio55826.clearTrackInfo(audio);
      
      audio.trackInfoTitle = item.title;
      // A null result leaves artist, album and year empty, so onPrepareDialog hides those
      // sections.
      if (result != null)
      {
         audio.trackInfoArtist = result.artist;
         audio.trackInfoAlbum = result.album;
         audio.trackInfoYear = result.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      
      // Views are updated after all fields are set and before dialog 2 is shown.
      Audio55826.updateTrackInfoViews(audio);
      
      // Set before showDialog(2), since onPrepareDialog fills the views only while this is true.
      audio.showingTrackInfo = true;
      Audio55826.refreshTrackInfo(audio);
      
      audio.showDialog(2);
      
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
