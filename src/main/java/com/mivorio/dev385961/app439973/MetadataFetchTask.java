package com.mivorio.dev385961.app439973;

/**
 * The stream-info lookup as the track-info helpers see it: Downloader runs it and reports to a
 * ResultListener.
 */
public final class MetadataFetchTask {

	public interface ResultListener {
		/** The stream's info; ShoutcastInfo.empty() when there is none (after onError). */
		void onResult(ShoutcastInfo info);

		/** The lookup of the stream at url failed with one of Downloader's ERROR_ codes. */
		void onError(String url, int code);
	}

	private MetadataFetchTask() {
	}
}
