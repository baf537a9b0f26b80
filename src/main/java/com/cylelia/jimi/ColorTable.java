/*
 * Holds a palette as three parallel channel arrays of 2^colorBits entries, read from a stream as
 * consecutive red, green, blue triples or built as a grey ramp when the stream has no table.
 */
package com.cylelia.jimi;

import com.cylelia.jimi.util.ByteReader;

import java.io.IOException;

public class ColorTable {

	byte[] reds;
	byte[] greens;
	byte[] blues;

	public ColorTable(ByteReader input, int colorBits) throws IOException {
		int length = 1 << colorBits;
		reds = new byte[length];
		greens = new byte[length];
		blues = new byte[length];

		for (int i = 0; i < length; i++) {
			reds[i] = input.readByte();
			greens[i] = input.readByte();
			blues[i] = input.readByte();
		}
	}

	/**
	 * All three channels share one array, so every entry is grey; for colorBits 2 the four entries
	 * are 255, 0, 85 and 170, since entry 0 is set to -1 (unsigned 255) and entry i gets
	 * (i-1)*255/3.
	 */
	public ColorTable(int colorBits) throws IOException {

		int length = 1 << colorBits;
		reds = new byte[length];
		greens = reds;
		blues = reds;
		reds[0] = -1;
		for (int i = 1; i < length; i++)
			reds[i] = (byte) (((i - 1) * 255) / (length - 1));

	}
}
