/*
 * Declares the pixel store behind a JimiImage. It covers allocating pixels and writing them by
 * whole buffer, region, row or single pixel. It also covers reading them back in raw, RGB, RGBA or
 * int form and handing rows to an ImageConsumer. PackedByteImage implements it for one bit per
 * pixel, and JimiImage extends it; each operation may fail with JimiException.
 */
package com.cylelia.jimi;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 *
 * ImageData
 *
 * Pixel storage of an image.
 *
 */
public interface ImageData
{
	public static int FORMAT_BIT = 0;
	public static int FORMAT_BYTE = 1;
	public static int FORMAT_INT = 2;
	public static int FORMAT_LONG = 3;
	public static int FORMAT_PACKED = 4;

	/**
	 * Channel selectors for the channel arguments; as interface fields they are implicitly final.
	 * PackedByteImage maps them to the ColorModel's getAlpha, getRed, getGreen and getBlue when
	 * force-RGB is on, and writes nothing for any other value.
	 */
	public static int CHANNEL_ALPHA = 0;
	public static int CHANNEL_RED = 1;
	public static int CHANNEL_GREEN = 2;
	public static int CHANNEL_BLUE = 3;

	/**
	 * In PackedByteImage this replaces the pixel array with a zero-filled one sized for the
	 * current dimensions, so it must run before rows are written and it drops earlier pixels.
	 */
	public void
	allocatePixels()
	throws JimiException;


	public void
	setData(Object data)
	throws JimiException;

	public ImageProducer
	getImageProducer()
	throws JimiException;


	public void
	setRegion(int channel, int x, int y, int width, int height, byte[] newData, int offset, int scansize)
	throws JimiException;


	public void
	setRegionInts(int x, int y, int width, int height, int[] newData, int offset, int scansize)
	throws JimiException;


	public void
	setRow(int channel, int y, byte[] newData, int offset, int width)
	throws JimiException;


	public void
	setRowBytes(int channel, int y, byte[] newData)
	throws JimiException;


	/**
	 * Unlike setRow, copyRow and copyRowSegment take bytes already in the store's own layout;
	 * PackedByteImage copies them without packing.
	 */
	public void
	copyRow(int y, byte[] newData)
	throws JimiException;


	public void
	copyRowSegment(int y, byte[] newData, int offset, int width)
	throws JimiException;


	public void
	setRowInts(int y, int[] newData)
	throws JimiException;


	public void
	fill(long fillVal)
	throws JimiException;


	public void
	setPixel(int x, int y, long pixel)
	throws JimiException;


	public void
	getRegion(int channel, int x, int y, int width, int height, byte[]
			storeData, int offset, int scansize)
	throws JimiException;


	public void
	getRegionInts(int channel, int x, int y, int width, int[] storeData, int offset, int scansize)
	throws JimiException;


	public void
	getRow(int channel, int y, byte storeData[], int offset)
	throws JimiException;


	public void
	getRowRgb(int y, byte storeData[], int offset)
	throws JimiException;


	public void
	getRowRgba(int y, byte storeData[], int offset)
	throws JimiException;


	public void
	getRowInts(int y, int[] storeData, int offset)
	throws JimiException;


	public long
	getPixel(int x, int y)
	throws JimiException;


	/**
	 * @return 0 if the color model has no alpha, 1 if translucent, 2 if opaque, 3 if transparent
	 */
	public int
	getTransparencyState()
	throws JimiException;


	/**
	 * deliverRow()
	 *
	 * @return the number of rows delivered
	 */
	public int
	deliverRow(int y, ImageConsumer to)
	throws JimiException;


	/**
	 * toY is inclusive: PackedByteImage delivers toY - fromY + 1 rows.
	 */
	public void
	deliverRows(int fromY, int toY, ImageConsumer to)
	throws JimiException;


	/**
	 * hasPixels()
	 *
	 * @return true if the pixels are allocated
	 */
	public boolean
	hasPixels()
	throws JimiException;

} // interface ImageData
