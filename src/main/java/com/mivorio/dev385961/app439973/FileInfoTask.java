package com.mivorio.dev385961.app439973;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file (execute with its path, or its http(s) URL) into a
 * MediaMetadata.
 */
public class FileInfoTask extends LoaderTask<String> {

	public FileInfoTask(Callback callback) {
		super(callback);
	}

	public FileInfoTask(MetadataListener listener) {
		super(AssetInfoTask.callbackOf(listener));
	}

	@Override
	protected Object load(String uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http:") || uri.startsWith("https:")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return MediaMetadata.of(retriever);
		} catch (RuntimeException e) {
			MediaMetadata.release(retriever);
			return null;
		}
	}
}
