package com.mivorio.dev385961.app439973;

/**
 * How the audio pages' player plays its tracks.
 */
public enum PlayerType {
	/** streamed from where the track is */
	STREAM
}
