package com.cylelia.jimi.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes and little-endian shorts of a GIF stream. It is an InputStream itself, so the
 * LZW decoder can read the image data through it.
 */
public class ByteReader extends InputStream
{
	InputStream in;

	public ByteReader(InputStream in)
	{
		this.in = in;
	}

	public int read() throws IOException
	{
		return in.read();
	}

	/**
	 * @throws EOFException at the end of the stream
	 */
	public int readUnsignedByte() throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException("Unexpected end of GIF data");
		return b;
	}

	public byte readByte() throws IOException
	{
		return (byte)readUnsignedByte();
	}

	/**
	 * Low byte first.
	 */
	public int readUnsignedShort() throws IOException
	{
		int low = readUnsignedByte();
		return low | (readUnsignedByte() << 8);
	}

	public void readFully(byte[] b) throws IOException
	{
		int done = 0;
		while (done < b.length)
		{
			int n = in.read(b, done, b.length - done);
			if (n < 0)
				throw new EOFException("Unexpected end of GIF data");
			done += n;
		}
	}

	/**
	 * Skips exactly n bytes.
	 */
	public void skip(int n) throws IOException
	{
		while (--n >= 0)
			readUnsignedByte();
	}
}
