/*
 * Receives a metadata fetch outcome for one AudioItem and passes a successful result to the outer
 * object's access$3300.
 */
package com.mivorio.dev385961.app439973;

final class Audio55830$16 implements MetadataFetchTask.ResultListener {
	
	final Audio55830 outer;
	final AudioItem item;
	
	Audio55830$16(Audio55830 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		
        Audio55830.access$3300(this.outer, this.item, result);
			
	}

	@Override
	public final void onError(String trackName, int error) {
		// Only error codes -3 and -1 record the track name in failedTrackName; other codes are
		// ignored.
		if ((error == -3) || (error == -1)) {
			outer.failedTrackName = trackName;
		}
	}
		
}
