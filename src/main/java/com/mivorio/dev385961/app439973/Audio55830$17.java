/*
 * Fills the outer object's track info fields from the item and the fetched metadata, then removes
 * dialog 3, sets showingTrackInfo, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev385961.app439973;

final class Audio55830$17 implements MetadataListener {
	
	Audio55830$17(Audio55830 audio, AudioItem item) {
		
		this.outer = audio;
		this.item = item;
	}

	final Audio55830 outer;
	final AudioItem item;

	@Override
	public final void onMetadata(MediaMetadata result) {
		outer.removeDialog(3);
		Audio55830.access$5300(this.outer);
		outer.infoTitle = this.item.title;
		
		// A null result still shows the dialog, with artist, album and genre left empty.
		if (result != null) {
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoGenre = result.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		
		outer.infoDetails = "";
		outer.infoDescription = this.item.description;
		
		Audio55830.access$5100(this.outer);			
		outer.showingTrackInfo = true;
		Audio55830.access$5500(this.outer);
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
