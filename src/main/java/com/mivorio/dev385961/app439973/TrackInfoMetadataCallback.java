package com.mivorio.dev385961.app439973;

final class TrackInfoMetadataCallback implements MetadataCallback {
	TrackInfoMetadataCallback(Audio300770 audio, AudioItem audioItem) {
		this.outer = audio;
		item = audioItem;
	}
	final AudioItem item;
	final Audio300770 outer;

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.removeDialog(3);
		Audio300770.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// Null metadata still opens the dialog, with artist, album and year blank.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path; title and description come from the
		// item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio300770.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio300770.access$5500(outer);
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
