package com.cylelia.jimi;

import com.cylelia.jimi.util.ByteReader;

import java.io.IOException;

/**
 * The GIF image descriptor, read after its separator.
 */
public class ImageDescriptor {

	int left;
	int top;
	int width;
	int height;
	byte packedFields;
	boolean interlaced;

	// local colour table, when the packed fields say there is one
	int colorBits;
	ColorTable colorTable;

	// packed fields
	static final int LOCAL_TABLE_FLAG = 128;
	static final int INTERLACE_FLAG = 64;
	static final int SIZE_MASK = 7;

	public ImageDescriptor(ByteReader input) throws IOException {
		left = input.readUnsignedShort();
		top = input.readUnsignedShort();
		width = input.readUnsignedShort();
		height = input.readUnsignedShort();
		packedFields = input.readByte();
		interlaced = (packedFields & INTERLACE_FLAG) != 0;

		if ((packedFields & LOCAL_TABLE_FLAG) != 0) {
			colorBits = (packedFields & SIZE_MASK) + 1;
			colorTable = new ColorTable(input, colorBits);
		}
	}
}
