package com.mivorio.dev385961.app439973;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio file (execute with its AssetFileDescriptor, which it closes)
 * into a MediaMetadata.
 */
public class AssetInfoTask extends LoaderTask<AssetFileDescriptor> {

	public AssetInfoTask(Callback callback) {
		super(callback);
	}

	public AssetInfoTask(MetadataListener listener) {
		super(callbackOf(listener));
	}

	/** Hands the tags to the listener, or null when there are none. */
	static Callback callbackOf(final MetadataListener listener) {
		return new Callback() {
			@Override
			public void onTaskSuccessful(Object result) {
				listener.onMetadata((MediaMetadata) result);
			}

			@Override
			public void onTaskFailed() {
				listener.onMetadata(null);
			}
		};
	}

	@Override
	protected Object load(AssetFileDescriptor file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return MediaMetadata.of(retriever);
		} catch (RuntimeException e) {
			MediaMetadata.release(retriever);
			return null;
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				// it was only read
			}
		}
	}
}
