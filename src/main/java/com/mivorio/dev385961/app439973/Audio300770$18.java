/*
 * Shows dialog 2 for one item with only its title and description, blanking artist, album, year
 * and the Shoutcast field after dialog 3 is dismissed and the task and pending item are cleared.
 */
package com.mivorio.dev385961.app439973;

final class Audio300770$18 implements Runnable {
	Audio300770$18(Audio300770 audio, AudioItem audioItem) {
		this.outer = audio;
		item = audioItem;
	}
	final AudioItem item;
	final Audio300770 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		// This path is logged under an AssetFileDescriptor error label, not a metadata source.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
