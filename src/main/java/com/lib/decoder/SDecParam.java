package com.lib.decoder;

/**
 * Decoder parameters: stream type, width and height, written by VideoDecoder.SetDecParam.
 */
public class SDecParam {

	public static int st_00_type;
	public static int st_01_width;
	public static int st_02_height;

}
