package com.cylelia.jimi.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * LZW encoder as GIF uses it: a clear code first, codes growing from initialCodeSize + 1 bits up
 * to 12, a clear code whenever the table is full, and the end code last.
 */
public class LzwEncoder
{
	private static final int MAX_BITS = 12;
	private static final short NO_CODE = -1;

	BlockBitWriter bitWriter;
	LzwDictionary dictionary;
	int initialCodeSize;
	int codeSize;
	boolean earlyChange;
	int clearCode;
	int endCode;
	short prefix;

	/**
	 * @param out stream to write the codes to
	 * @param initialCodeSize bits of the pixel values
	 * @param earlyChange grow the code size one code earlier; unset for GIF, whose codes go out
	 * in length-prefixed blocks
	 */
	public LzwEncoder(OutputStream out, int initialCodeSize, boolean earlyChange) throws IOException
	{
		this.initialCodeSize = initialCodeSize;
		this.earlyChange = earlyChange;
		clearCode = 1 << initialCodeSize;
		endCode = clearCode + 1;
		bitWriter = new BlockBitWriter(out, !earlyChange);
		dictionary = new LzwDictionary();
		prefix = NO_CODE;
		codeSize = initialCodeSize + 1;
		clearTable();
	}

	/**
	 * The clear code goes out at the current code size, which then starts again.
	 */
	private void clearTable() throws IOException
	{
		bitWriter.writeBits(clearCode, codeSize);
		codeSize = initialCodeSize + 1;
		dictionary.reset(initialCodeSize);
	}

	public void writeRow(byte[] row) throws IOException
	{
		for (int i = 0; i < row.length; i++)
		{
			byte pixel = row[i];
			short code = dictionary.findString(prefix, pixel);
			if (code != NO_CODE)
			{
				prefix = code;
				continue;
			}
			bitWriter.writeBits(prefix, codeSize);
			int added = dictionary.addString(prefix, pixel);
			// the decoder adds this entry one code later, and reads wider codes from then on
			if (added == (1 << codeSize) - (earlyChange ? 1 : 0) && codeSize < MAX_BITS)
				codeSize++;
			if (added >= (1 << MAX_BITS) - 1)
				clearTable();
			prefix = (short)(pixel & 0xff);
		}
	}

	public void finishEncoding() throws IOException
	{
		if (prefix != NO_CODE)
			bitWriter.writeBits(prefix, codeSize);
		bitWriter.writeBits(endCode, codeSize);
		bitWriter.flushBlock();
	}
}
