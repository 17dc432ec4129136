/*
 * Shows track info from only the item's title and description, blanking artist, album, genre and
 * details, and logs the event under an AssetFileDescriptor error label.
 */
package com.mivorio.dev385961.app439973;

final class Audio55830$18 implements java.lang.Runnable {

	final Audio55830 outer;
	final AudioItem item;
	
	Audio55830$18(Audio55830 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio55830.access$5300(this.outer);
		// Unlike the metadata listener, access$5500 runs here before the info fields are filled.
		Audio55830.access$5500(this.outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoDetails = "";
		outer.infoDescription = item.description;
		Audio55830.access$5100(this.outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
