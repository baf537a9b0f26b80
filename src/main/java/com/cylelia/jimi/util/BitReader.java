package com.cylelia.jimi.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads codes of a set bit size: the mirror of BlockBitWriter. Blocked, it reads GIF's sub-blocks,
 * each prefixed with its length and ended by an empty one, least significant bit first; otherwise
 * a plain stream, most significant bit first.
 */
public class BitReader
{
	InputStream in;
	boolean blocked;
	int codeSize;
	int bitBuffer;
	int bitCount;
	int blockLeft;
	boolean ended;

	public BitReader(InputStream in, boolean blocked)
	{
		this.in = in;
		this.blocked = blocked;
	}

	public void setCodeSize(int codeSize)
	{
		this.codeSize = codeSize;
	}

	/**
	 * @return the next code, or -1 at the end of the data
	 */
	public int readBits() throws IOException
	{
		while (bitCount < codeSize)
		{
			int b = nextByte();
			if (b < 0)
				return -1;
			if (blocked)
				bitBuffer |= b << bitCount;
			else
				bitBuffer = (bitBuffer << 8) | b;
			bitCount += 8;
		}
		int code;
		bitCount -= codeSize;
		if (blocked)
		{
			code = bitBuffer & ((1 << codeSize) - 1);
			bitBuffer >>>= codeSize;
		}
		else
		{
			code = (bitBuffer >>> bitCount) & ((1 << codeSize) - 1);
			bitBuffer &= (1 << bitCount) - 1;
		}
		return code;
	}

	/**
	 * Skips what is left of the data: in blocked mode, up to and including the empty sub-block.
	 */
	public void flush() throws IOException
	{
		bitBuffer = 0;
		bitCount = 0;
		if (blocked)
			while (nextByte() >= 0)
				;
	}

	private int nextByte() throws IOException
	{
		if (ended)
			return -1;
		if (blocked && blockLeft == 0)
		{
			blockLeft = in.read();
			if (blockLeft <= 0)
			{
				ended = true;
				return -1;
			}
		}
		int b = in.read();
		if (b < 0)
		{
			ended = true;
			return -1;
		}
		blockLeft--;
		return b;
	}
}
