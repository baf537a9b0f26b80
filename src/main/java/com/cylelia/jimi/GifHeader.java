/*
 * Parses the GIF header and logical screen descriptor. It rejects streams whose three signature
 * bytes or version bytes do not match fixed values; the version check accepts two middle-byte
 * values. It then reads the screen size as unsigned shorts and the packed, background and aspect
 * bytes. A global color table is read when flagged, and otherwise a grey table is built, so
 * globalColorTable is never null.
 */
package com.cylelia.jimi;

import com.cylelia.jimi.util.ByteReader;

import java.io.IOException;

public class GifHeader {

	byte[] signatureBytes = new byte[3];
	byte[] versionBytes = new byte[3];
	int width;
	int height;
	byte packedFields;
	byte backgroundColorIndex;
	byte pixelAspectRatio;

	// packed fields
	static final int SIZE_MASK = 7;
	static final int SORT_FLAG = 8;
	static final int COLOR_RESOLUTION_MASK = 112;
	static final int GLOBAL_TABLE_FLAG = 128;

	int colorBits;
	ColorTable globalColorTable;

	public GifHeader(ByteReader input) throws JimiException, IOException {
		signatureBytes[0] = input.readByte();
		signatureBytes[1] = input.readByte();
		signatureBytes[2] = input.readByte();

		if ((signatureBytes[0] != 71) || (signatureBytes[1] != 73)
		    || (signatureBytes[2] != 70)) throw new JimiException("Not a GIF");

		versionBytes[0] = input.readByte();
		versionBytes[1] = input.readByte();
		versionBytes[2] = input.readByte();

		if ((versionBytes[0] != 56)
		    || ((versionBytes[1] != 55) && (versionBytes[1] != 57))
		    || (versionBytes[2] != 97)) throw new JimiException("Unknown GIF version");

		width = input.readUnsignedShort();
		height = input.readUnsignedShort();

		packedFields = input.readByte();
		backgroundColorIndex = input.readByte();
		pixelAspectRatio = input.readByte();

		// The low three bits give 1 to 8 bits, so packed fields with low bits 7 give 8 bits and a
		// 256-entry table.
		colorBits = (packedFields & SIZE_MASK) + 1;
		if ((packedFields & GLOBAL_TABLE_FLAG) != 0) globalColorTable = new ColorTable(input,
		    colorBits);
		else globalColorTable = new ColorTable(colorBits);
	}

	public String toString() {
		return "GIF Header " + width + " " + height;
	}
}
