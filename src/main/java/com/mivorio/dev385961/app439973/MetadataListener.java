package com.mivorio.dev385961.app439973;

/**
 * Receives the tags AssetInfoTask or FileInfoTask read; null when they could read none.
 */
public interface MetadataListener {
	void onMetadata(MediaMetadata metadata);
}
