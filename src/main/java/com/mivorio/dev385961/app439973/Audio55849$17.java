/*
 * Fills the activity's track-info fields for one audio item from fetched media metadata, then
 * closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev385961.app439973;

final class Audio55849$17
        implements MetadataListener {

    Audio55849$17(Audio55849 audio55849, AudioItem audioitem) {
        activity = audio55849;
        mItem = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediametadata) {
        activity.removeDialog(3);
        // Title and description always come from the item, while artist, album and year come from
        // the metadata.
        activity.resetTrackInfo();
        activity.trackInfoTitle = mItem.title;
        // Null metadata is accepted: artist, album and year then become empty strings rather than
        // null.
        if (mediametadata != null) {
            activity.trackInfoArtist = mediametadata.artist;
            activity.trackInfoAlbum = mediametadata.album;
            activity.trackInfoYear = mediametadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = mItem.description;
        activity.bindTrackInfo();
        // The flag is set before the dialog is prepared and shown.
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem mItem;
    final Audio55849 activity;
}
