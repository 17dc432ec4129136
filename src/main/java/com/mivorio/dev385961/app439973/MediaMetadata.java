package com.mivorio.dev385961.app439973;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class MediaMetadata {
	public String title;
	public String artist;
	public String album;
	public String year;
	public String genre;

	/** Reads the tags from a retriever set to the file, then releases it. */
	static MediaMetadata of(MediaMetadataRetriever retriever) {
		MediaMetadata metadata = new MediaMetadata();
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		release(retriever);
		return metadata;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbumName() {
		return album;
	}

	public String getYear() {
		return year;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// it held no file open
		}
	}
}
