/*
 * Listener for a metadata fetch on one selected item: a result is passed with that item to the
 * owner's showTrackInfo, and on error only the failing URL may be stored in the owner's
 * lastBadInfoHtml.
 */
package com.mivorio.dev385961.app439973;

final class Audio89250$16 implements MetadataFetchTask.ResultListener {
		private final Audio89250 owner;

		Audio89250$16(Audio89250 audio89250,
				final AudioItem selected) {
			owner = audio89250;
			item = selected;
		}
		
		private final AudioItem item;

		// - MetadataFetchTask.ResultListener interface
		@Override
		public final void onResult(ShoutcastInfo s) {
			owner.showTrackInfo(item, s);
		}
		@Override
		public final void onError(String url, int status) {
			// only statuses -3 and -1 are remembered
			if (status == -3 ||
					status == -1) {
				// Any other error status leaves lastBadInfoHtml holding its earlier value.
				owner.lastBadInfoHtml = url;
			}
		}
		
	}
