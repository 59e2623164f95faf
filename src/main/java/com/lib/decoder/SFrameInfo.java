package com.lib.decoder;

/**
 * Per-frame information copied from the caller: [1] == 1 with [2] == 0 marks a key frame, whose
 * width and height are [9] and [10].
 */
public class SFrameInfo {

	/**
	 * Eleven slots so that index 10, the key frame's height, fits.
	 */
	public int[] params = new int[11];

}
