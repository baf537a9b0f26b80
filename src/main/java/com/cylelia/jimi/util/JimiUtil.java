package com.cylelia.jimi.util;

/**
 * Pixel helpers shared by the image stores.
 */
public class JimiUtil
{
	/**
	 * Unpacks width one-bit pixels, the leftmost in the top bit of a byte, into
	 * one byte (0 or 1) per pixel.
	 */
	public static void unpackBits(byte[] packed, byte[] unpacked, int width)
	{
		unpackBits(packed, unpacked, width, 0, 0);
	}

	public static void unpackBits(byte[] packed, byte[] unpacked, int width, int packedOffset, int unpackedOffset)
	{
		for (int x = 0; x < width; x++)
			unpacked[unpackedOffset + x] = (byte)((packed[packedOffset + (x >> 3)] >> (7 - (x & 7))) & 1);
	}
}
