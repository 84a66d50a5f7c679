package com.brirenex.lagutherain;

/**
 * How the player plays its tracks.
 */
public enum PlayerType {
	STREAM
}
