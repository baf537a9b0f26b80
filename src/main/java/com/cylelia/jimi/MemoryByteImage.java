package com.cylelia.jimi;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

/**
 * Image data stored in memory as a flat byte[], one byte a pixel. Used for palette images, whose
 * pixels are indexes into the colour model.
 */
class MemoryByteImage implements ImageData
{
	/**
	 * The flat pixel store
	 */
	byte[] pixels;
	
	/**
	 * Width of image
	 */
	int width;
	
	/**
	 * Height of image
	 */
	int height;
	
	/**
	 * Color model of pixels array
	 */
	ColorModel colorModel;
	
	/**
	 * Context of the parent JimiImage
	 */
	JimiImage context;
	
	/**
	 * Constructor
	 */
	public MemoryByteImage(JimiImage context, int w, int h, ColorModel colorModel)
	{
		width = w;
		height = h;
		this.colorModel = colorModel;
		this.context = context;
	}
	
	/**
	 * Sets the pixel array which must be byte[]
	 * @throws JimiException
	 */
	public void setData(Object storage) throws JimiException
	{
		pixels = (byte[])storage;
	}
	
	/**
	 * Allocate the pixels[]
	 * @throws JimiException
	 */
	public void allocatePixels() throws JimiException
	{
		if (width < 0 || height < 0)
			throw new JimiException("invalid dimensions");
		// Rows are stored back to back: pixel (x, y) lives at y * width + x.
		pixels = new byte[width * height];
	}
	
	/**
	 * Returns an ImageProducer 
	 * @throws JimiException
	 * @return ImageProducer
	 */
	public ImageProducer getImageProducer() throws JimiException
	{
		// the stored indexes can only be served with their own colour model
		if (context.isForceRgb())
			throw new JimiException("no support for force RGB mode on JimiImage");
		
		if (width < 0)
			throw new JimiException("width unset");
		else if (height < 0)
			throw new JimiException("height unset");
		else if (colorModel == null)
			throw new JimiException("colorModel unset");
		
		return new MemoryImageSource(width, height, colorModel, pixels, 0, width, context.getImageProperties());
	}
	
	/**
	 * Sets the delimited region to the specified bytes. There is one channel only, so channel is
	 * not used.
	 */
	public void setRegion(int channel, int x, int y, int w, int h, byte[] bytes, int offset, int scanline)
		throws JimiException
	{
		Rectangle rect = context.clipRegion(x, y, w, h);
		int screenIndex = rect.y * width + rect.x;
		for (int i = rect.height; --i >= 0;)
		{
			System.arraycopy(bytes, offset, pixels, screenIndex, rect.width);
			screenIndex += width;
			offset += scanline;
		}
	}
	
	public void setRegionInts(int x, int y, int w, int h, int[] ints, int offset, int scanline)
		throws JimiException
	{
		throw new JimiException("int[] param for byte[] JimiImage");
	}
	
	/**
	 * Sets len pixels of row y, from column 0.
	 * @throws JimiException if bytes is too small
	 */
	public void setRow(int channel, int y, byte[] bytes, int offset, int len)
		throws JimiException
	{
		if (width > bytes.length)
			throw new JimiException("image width greater than data width");
		System.arraycopy(bytes, offset, pixels, y * width, len);
	}
	
	public void setRowBytes(int channel, int y, byte[] bytes) throws JimiException
	{
		setRow(channel, y, bytes, 0, bytes.length);
	}
	
	/**
	 * The stored bytes are the pixels, so a copy is a plain copy from the start of row y.
	 */
	public void copyRow(int y, byte[] b) throws JimiException
	{
		System.arraycopy(b, 0, pixels, y * width, b.length);
	}
	
	public void copyRowSegment(int y, byte[] b, int off, int len) throws JimiException
	{
		System.arraycopy(b, off, pixels, y * width, len);
	}
	
	public void setRowInts(int row, int[] ints) throws JimiException
	{
		throw new JimiException("int[] param for byte[] JimiImage");
	}
	
	/**
	 * Fills the entire image with the index in the low byte of value.
	 */
	public void fill(long value) throws JimiException
	{
		byte index = (byte)value;
		for (int i = width; --i >= 0;)
			pixels[i] = index;
		for (int i = width, j = height; --j > 0; i += width)
			System.arraycopy(pixels, 0, pixels, i, width);
	}
	
	public void setPixel(int x, int y, long value) throws JimiException
	{
		pixels[x + y * width] = (byte)value;
	}
	
	/**
	 * Copies the delimited region to bytes: the indexes, or in force RGB mode the channel the colour
	 * model gives for them.
	 */
	public void getRegion(int channel, int x, int y, int w, int h, byte[] bytes, int offset, int scanline)
		throws JimiException
	{
		if (w > 0 && h > 0 && w * h + offset > bytes.length)
			throw new JimiException("output array not large enough for requested data");
		if (x < 0 || y < 0 || x + w > width || y + h > height)
			throw new JimiException("asking for data not in image");

		context.loadRegion(x, y, w, h);
		int screenIndex = x + y * width;
		for (int i = h; --i >= 0; screenIndex += width)
		{
			if (context.isForceRgb())
				readChannelBytes(channel, offset, offset + w, bytes, screenIndex);
			else
				System.arraycopy(pixels, screenIndex, bytes, offset, w);
			offset += scanline;
		}
	}
	
	/**
	 * Same as 'getRegion()' into an int array: the indexes, or ARGB in force RGB mode.
	 */
	public void getRegionInts(int x, int y, int w, int h, int[] ints, int offset, int scanline)
		throws JimiException
	{
		if (w > 0 && h > 0 && w * h + offset > ints.length)
			throw new JimiException("output array not large enough for requested data");
		if (x < 0 || y < 0 || x + w > width || y + h > height)
			throw new JimiException("asking for data not in image");

		context.loadRegion(x, y, w, h);
		int screenIndex = x + y * width;
		for (int i = h; --i >= 0; screenIndex += width)
		{
			convertToInts(offset, offset + w, ints, screenIndex);
			offset += scanline;
		}
	}
	
	public void getRow(int channel, int y, byte[] bytes, int offset) throws JimiException
	{
		if (width > bytes.length - offset)
			throw new JimiException("image width greater than data output width");
		
		context.loadRow(y);
		if (context.isForceRgb())
			readChannelBytes(channel, offset, offset + width, bytes, y * width);
		else
			System.arraycopy(pixels, y * width, bytes, offset, width);
	}
	
	/**
	 * Indexes have no RGB of their own, so this always goes through the colour model.
	 */
	public void getRowRgb(int y, byte[] bytes, int offset) throws JimiException
	{
		convertRow(y, bytes, offset, false);
	}
	
	public void getRowRgba(int y, byte[] bytes, int offset) throws JimiException
	{
		convertRow(y, bytes, offset, true);
	}
	
	/**
	 * Row y as R, G, B bytes, and A after them when alpha is set, from the colour model.
	 */
	protected void convertRow(int y, byte[] bytes, int offset, boolean alpha) throws JimiException
	{
		int channels = alpha ? 4 : 3;
		if (width * channels > bytes.length - offset)
			throw new JimiException("image width greater than data output width");
		
		context.loadRow(y);
		int screenIndex = y * width;
		int max = offset + width * channels;
		while (offset < max)
		{
			int index = pixels[screenIndex++] & 0xff;
			bytes[offset++] = (byte)colorModel.getRed(index);
			bytes[offset++] = (byte)colorModel.getGreen(index);
			bytes[offset++] = (byte)colorModel.getBlue(index);
			if (alpha)
				bytes[offset++] = (byte)colorModel.getAlpha(index);
		}
	}
	
	public void getRowInts(int y, int[] ints, int offset) throws JimiException
	{
		if (width > ints.length - offset)
			throw new JimiException("image width greater than data output width");
		
		context.loadRow(y);
		convertToInts(offset, offset + width, ints, y * width);
	}
	
	/**
	 * @return the index, or the ARGB value in force RGB mode
	 */
	public long getPixel(int x, int y) throws JimiException
	{
		context.loadRegion(x, y, 1, 1);
		int index = pixels[x + y * width] & 0xff;
		if (context.isForceRgb())
			return colorModel.getRGB(index) & 0xffffffffL;
		return index;
	}
	
	/**
	 * Palette images report no transparency state, as PackedByteImage does.
	 */
	public int getTransparencyState() throws JimiException
	{
		return 0;
	}
	
	/**
	 * Delivers the indexes of row y with the colour model.
	 * @return 1
	 */
	public int deliverRow(int y, ImageConsumer consumer) throws JimiException
	{
		context.loadRow(y);
		consumer.setPixels(0, y, width, 1, colorModel, pixels, y * width, width);
		return 1;
	}
	
	public void deliverRows(int y1, int y2, ImageConsumer consumer) throws JimiException
	{
		int numRows = y2 - y1 + 1;
		context.loadRegion(0, y1, width, numRows);
		consumer.setPixels(0, y1, width, numRows, colorModel, pixels, y1 * width, width);
	}
	
	public final boolean hasPixels() throws JimiException
	{
		return pixels != null;
	}
	
	/**
	 * The indexes as ints, or in force RGB mode the ARGB the colour model gives for them.
	 */
	protected void convertToInts(int offset, int max, int[] ints, int screenIndex)
	{
		boolean rgb = context.isForceRgb();
		while (offset < max)
		{
			int index = pixels[screenIndex++] & 0xff;
			ints[offset++] = rgb ? colorModel.getRGB(index) : index;
		}
	}
	
	/**
	 * Channel numbering matches MemoryIntImage: 0 alpha, 1 red, 2 green, 3 blue.
	 */
	protected void readChannelBytes(int channel, int off, int max, byte[] bytes, int screenIndex)
	{
		while (off < max)
		{
			int index = pixels[screenIndex++] & 0xff;
			switch (channel)
			{
				case 0:
					bytes[off++] = (byte)colorModel.getAlpha(index);
					break;
				case 1:
					bytes[off++] = (byte)colorModel.getRed(index);
					break;
				case 2:
					bytes[off++] = (byte)colorModel.getGreen(index);
					break;
				default:
					bytes[off++] = (byte)colorModel.getBlue(index);
					break;
			}
		}
	}
	
}
