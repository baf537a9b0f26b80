package com.cylelia.jimi.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the bytes and little-endian shorts of a GIF stream. It is an OutputStream itself, so the
 * LZW encoder can write the image data through it.
 */
public class ByteWriter extends OutputStream
{
	OutputStream out;

	public ByteWriter(OutputStream out)
	{
		this.out = out;
	}

	public void write(int b) throws IOException
	{
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	public void writeByte(int b) throws IOException
	{
		out.write(b);
	}

	/**
	 * Low byte first.
	 */
	public void writeShort(int s) throws IOException
	{
		out.write(s & 0xff);
		out.write((s >> 8) & 0xff);
	}

	public void flush() throws IOException
	{
		out.flush();
	}
}
