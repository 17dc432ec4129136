package com.mivorio.dev385961.app439973;

/**
 * Stand-in for the ad network's settings: the placement of a content ad.
 */
public class AdSettings {
	public enum Placement {
		NONE
	}
}
