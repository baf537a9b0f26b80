/*
 * Reads the body of a graphic control extension that follows its label: the size byte, the packed
 * flags, an unsigned little-endian-read delay, the transparent index and the terminator byte.
 */
package com.cylelia.jimi;

import com.cylelia.jimi.util.ByteReader;

import java.io.IOException;

public class GraphicControlExtension {

	byte blockSize;
	byte packedFields;
	int delayTime;
	int transparentIndex;
	byte blockTerminator;

	// packed fields
	public static final int TRANSPARENT_FLAG = 1;
	public static final int USER_INPUT_FLAG = 2;
	/**
	 * (packedFields & 28) >> 2 gives a disposal value from 0 to 7; only 0 to 3 have named
	 * constants below.
	 */
	public static final int DISPOSAL_MASK = 28;
	public static final int DISPOSAL_SHIFT = 2;
	public static final int RESERVED_MASK = 224;

	// disposal method
	public static final int DISPOSAL_NONE = 0;
	public static final int DISPOSAL_DO_NOT_DISPOSE = 1;
	public static final int DISPOSAL_RESTORE_BACKGROUND = 2;
	public static final int DISPOSAL_RESTORE_PREVIOUS = 3;

	public GraphicControlExtension(ByteReader input)
	    throws IOException {
		blockSize = input.readByte();
		packedFields = input.readByte();
		delayTime = input.readUnsignedShort();
		transparentIndex = input.readUnsignedByte();
		blockTerminator = input.readByte();
	}

	public String toString() {
		return "Graphic Extension " + packedFields;
	}
}
