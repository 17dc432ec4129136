package com.mivorio.dev385961.app439973;

/**
 * The app's audio playback service. The PlaylistManagers tell it about each playlist they load
 * and each one they expand (they pass the playlist the expansion started from).
 */
public class AudioService {

	static volatile Playlist loadedPlaylist;
	static volatile Playlist expandedPlaylist;

	public static void onPlaylistLoaded(Playlist playlist) { loadedPlaylist = playlist; }

	public static void onPlaylistExpanded(Playlist playlist) { expandedPlaylist = playlist; }
}
