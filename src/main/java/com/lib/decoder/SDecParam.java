package com.lib.decoder;

/**
 * Decoder parameters: stream type, width and height, written by VideoDecoder.SetDecParam.
 */
public class SDecParam {

	/**
	 * Static, so every decoder in the process shares one value; each write replaces it for all of
	 * them.
	 */
	public static int type;
	public static int width;
	public static int height;

}
