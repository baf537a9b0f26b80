package com.cylelia.jimi;

import com.cylelia.jimi.util.ColorModelUtil;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

/**
 * Image data stored in memory as a flat int[]. Internal integer format is ARGB.
 */
class MemoryIntImage implements ImageData
{
	/**
	 * The flat pixel store
	 */
	int[] pixels;
	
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
	 * True when colorModel is direct; stored ints are then ARGB rather than colour-model values.
	 */
	boolean isDirect;
	
	int[] rowBuffer;
	
	int[] rowsBuffer;
	
	int bufferedRows;
	
	/**
	 * Constructor
	 */
	public MemoryIntImage(JimiImage context, int w, int h, ColorModel colorModel)
	{
		width = w;
		height = h;
		this.colorModel = colorModel;
		this.context = context;
		isDirect = ColorModelUtil.isDirectColorModel(colorModel);
		
		// rowBuffer holds one row for deliverRow. It is sized from width here, so a negative width
		// fails at construction.
		rowBuffer = new int[width];
	}
	
	/**
	 * Sets the pixel array which must be int[]
	 * @throws JimiException
	 */
	public void setData(Object storage) throws JimiException
	{
		pixels = (int[])storage;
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
		pixels = new int[width * height];
	}
	
	/**
	 * Returns an ImageProducer 
	 * @throws JimiException
	 * @return ImageProducer
	 */
	public ImageProducer getImageProducer() throws JimiException
	{
		//force RGB mode can't be served for a non-direct color model
		if (!isDirect && context.isForceRgb())
			throw new JimiException("no support for force RGB mode on JimiImage");
		
		if (width < 0)
			throw new JimiException("width unset");
		else if (height < 0)
			throw new JimiException("height unset");
		else if (colorModel == null)
			throw new JimiException("colorModel unset");
		
		// Scanline equals width because rows are packed without padding.
		return new MemoryImageSource(width, height, colorModel, pixels, 0, width, context.getImageProperties());
	}
	
	public String toString()
	{
    	StringBuffer buf = new StringBuffer();
    	buf.append("JimiMemInt w: ").append(width).append(" h: ").append(height).append(" pixels len: ");
    	buf.append(pixels==null?0:pixels.length).append(" properties: ");
    	// Needs a non-null context.
    	buf.append(context.getImageProperties().toString());
    	return buf.toString();
	}
	
    /**
     * <p>
     * Sets the delimited region of given channel to the specified bytes.
     * </p>
     * @param channel channel to write to
     * @param x region left bound
     * @param y region top bound
     * @param w region width
     * @param h region height
     * @param bytes source array
     * @param offset offset into source array
     * @param scanline source scanline size in bytes
     * @throws JimiException
     */
    public void setRegion(int channel, int x, int y, int w, int h, byte[] bytes, final int offset, final int scanline)
        throws JimiException
    {
        Rectangle rect = context.clipRegion(x, y, w, h);
        x = rect.x;
        y = rect.y;
        w = rect.width;
        h = rect.height;
        
        // The region is clipped to the image first, so all indexing below uses the clipped
        // rectangle. After each row both indexes skip to the next row start: the image advances by
        // width - w, the source by scanline - w.
        int screenIndex = y * width + x;
        int bytesIndex = offset;
        int bytesSkip = scanline - w;
        int screenSkip = width - w;
        
        switch(channel)
        {
            case 0:
                for (int i = h; --i >= 0;)
                {
                    for (int j = 0; j < w; j++)
                    {
                        // Channel 0..3 selects the alpha, red, green or blue byte of the stored
                        // ARGB int; any other channel writes nothing. The mask drops the sign
                        // extension of the byte, so byte -1 shifted by 24 stays 0xff000000, and
                        // "+" acts as "|" because the target field was cleared first.
                        pixels[screenIndex] = (pixels[screenIndex] & ~(255<<24)) + (bytes[bytesIndex] << 24 & 0xff000000);
                        screenIndex++;
                        bytesIndex++;
                    }
                    screenIndex += screenSkip;
                    bytesIndex += bytesSkip;
                }
                break;
            case 1:
                for (int i = h; --i >= 0;)
                {
                    for (int j = 0; j < w; j++)
                    {
                        // Without the 0x00ff0000 mask, byte -1 shifted by 16 would be 0xffff0000
                        // and would corrupt the alpha byte.
                        pixels[screenIndex] = (pixels[screenIndex] & ~(255<<16)) + (bytes[bytesIndex] << 16 & 0x00ff0000);
                        screenIndex++;
                        bytesIndex++;
                    }
                    screenIndex += screenSkip;
                    bytesIndex += bytesSkip;
                }
                break;
            case 2:
                for (int i = h; --i >= 0;)
                {
                    for (int j = 0; j < w; j++)
                    {
                        pixels[screenIndex] = (pixels[screenIndex] & ~(255<<8)) + (bytes[bytesIndex] << 8 & 0x0000ff00);
                        screenIndex++;
                        bytesIndex++;
                    }
                    screenIndex += screenSkip;
                    bytesIndex += bytesSkip;
                }
                break;
            case 3:
                for (int i = h; --i >= 0;)
                {
                    for (int j = 0; j < w; j++)
                    {
                        pixels[screenIndex] = (pixels[screenIndex] & ~255) + (bytes[bytesIndex] & 0x000000ff);
                        screenIndex++;
                        bytesIndex++;
                    }
                    screenIndex += screenSkip;
                    bytesIndex += bytesSkip;
                }
                break;
        }
    }
    
    /**
     * <p>
     * Sets the delimited region to the specified int array.
     * </p>
     * @param x region left bound
     * @param y region top bound
     * @param w region width
     * @param h region height
     * @param ints source array
     * @param offset offset into source array
     * @param scanline source scanline size
     * @throws JimiException
     */
    public void setRegionInts(int x, int y, int w, int h, int[] ints, final int offset, final int scanline)
        throws JimiException
    {
        Rectangle rect = context.clipRegion(x, y, w, h);
        x = rect.x;
        y = rect.y;
        w = rect.width;
        h = rect.height;
        
        int screenIndex = y * width + x;
        int inputIndex = offset;
        int screenSkip = width - w;
        int intsSkip = scanline - w;
        
        //for narrow regions copy longhand, else use arraycopy
        if (w > 4)
        {
        	for (int i = h; --i >= 0;)
        	{
        	    System.arraycopy(ints, inputIndex, pixels, screenIndex, w);
        	    screenIndex += width;
				inputIndex += scanline;
        	}
        }
        else
        {
        	for (int i = h; --i >= 0;)
        	{
	        	for (int j = 0; j < w; j++)
	        	{
					pixels[screenIndex] = ints[inputIndex];
	            	screenIndex++;
	            	inputIndex++;
	        	}
	        	screenIndex += screenSkip;
	        	inputIndex += intsSkip;
        	}
        }
    }
    
    /**
     * <p>
     * Sets the given channel of a single row.
     * </p>
     * @param channel channel to write to
     * @param y the row
     * @param bytes source array
     * @param offset offset into source array
     * @param len length of the segment inside source array
     * @throws JimiException if bytes is too small
     */
    public void setRow(int channel, int y, byte[] bytes, final int offset, final int len)
    	throws JimiException
    {
    	// Only the full image width is checked against the array. len decides how many pixels are
    	// written, starting at column 0 of row y.
    	if (width > bytes.length)
    		throw new JimiException("image width greater than data width");
    		
		int bytesIndex = offset;
		int max = offset + len;
		int pixelIndex = y * width;

		switch(channel)
		{
		    case 0:
				while (bytesIndex < max)
				{
					pixels[pixelIndex] = (pixels[pixelIndex] & ~(255<<24)) + (bytes[bytesIndex] << 24 & 0xff000000);
					bytesIndex++;
					pixelIndex++;
				}
				break;
		    case 1:
				while (bytesIndex < max)
				{
					pixels[pixelIndex] = (pixels[pixelIndex] & ~(255<<16)) + (bytes[bytesIndex] << 16 & 0x00ff0000);
					bytesIndex++;
					pixelIndex++;
				}
				break;
		    case 2:
				while (bytesIndex < max)
				{
					pixels[pixelIndex] = (pixels[pixelIndex] & ~(255<<8)) + (bytes[bytesIndex] << 8 & 0x0000ff00);
					bytesIndex++;
					pixelIndex++;
				}
				break;
		    case 3:
				while (bytesIndex < max)
				{
					pixels[pixelIndex] = (pixels[pixelIndex] & ~255) + (bytes[bytesIndex] & 0x000000ff);
					bytesIndex++;
					pixelIndex++;
				}
				break;
        }
	}

	/**
	 * <p>
	 * Sets the specified row to the given byte array
	 * </p>
	 * @param channel channel to write to
	 * @param y the row
	 * @param bytes source array
	 * @throws JimiException if bytes is too small
	 */
	public void setRowBytes(int channel, int y, byte[] bytes) throws JimiException
	{
		// Writes bytes.length pixels, so the array should hold one byte per column.
		setRow(channel, y, bytes, 0, bytes.length);
	}
	
	/**
	 * <p>
	 * Not supported for int pixel storage.
	 * </p>
	 * @throws JimiException always
	 */
	public void copyRow(int y, byte[] b) throws JimiException
	{
	    throw new JimiException("invalid method for JimiMemInt");
	}
	
	/**
	 * 
	 * Not supported for int pixel storage.
	 */
	public void copyRowSegment(int y, byte[] b, int off, int len) throws JimiException
	{
	    throw new JimiException("invalid method for JimiMemInt");
	}
	
    public void setRowInts(int row, int[] ints) throws JimiException
    {
        if (width > ints.length)
            throw new JimiException("image width greater than data width");
        
        // Copies exactly width ints; any extra entries in ints are ignored.
        System.arraycopy(ints, 0, pixels, row * width, width);
    }
    
	/**
	 * <p>
	 * Fills the entire image.
	 * </p>
	 * @param aRGB the ARGB value with which to fill image.
	 * @throws JimiException
	 */
	public void fill(final long aRGB) throws JimiException
	{
		int intARGB = (int)(aRGB & 0xffffffff);
		for (int i = width; --i >= 0;)
			pixels[i] = intARGB;
			
		// Row 0 is filled by hand and each later row is copied from it. The loop runs height - 1
		// times; for width 3 and height 2 it makes one copy, to index 3.
		for (int i = width, j = height; --j > 0; i += width)
			System.arraycopy(pixels, 0, pixels, i, width);
	}
    
    /**
     * <p>
     * Sets the pixel at x,y to the given ARGB
     * </p>
     * @param aRGB aRGB value (only lower 4 bytes of long used)
     * @throws JimiException
     */
    public void setPixel(final int x, final int y, final long aRGB)
        throws JimiException
    {
    	// No bounds check; x must lie in 0..width-1, or the index wraps into another row.
    	int screenIndex = x + y * width;
    	pixels[screenIndex] = (int)(aRGB & 0xffffffff);
    }
    
	/**
	 * <p>
	 * Copies the delimited region to output array as specified by channel.
	 * </p>
	 * @param channel channel to get
	 * @param x region left bound
	 * @param y region top bound
	 * @param w region width
	 * @param h region height
	 * @param bytes destination byte array
	 * @param offset offset into destination array
	 * @param scanline destination scanline size
	 * @throws JimiException if the region lies outside the image or the destination array is too small for the requested region
	 */
	public void getRegion(int channel, int x, int y, int w, int h, final byte[] bytes, int offset, final int scanline)
		throws JimiException
	{
		if (w > 0 && h > 0 && w * h + offset > bytes.length)
			throw new JimiException("output array not large enough for requested data");
		// Bounds are checked before loadRegion, so the context is never asked to load area outside
		// the image.
		if (x < 0 || y < 0 || x + w > width || y + h > height)
			throw new JimiException("asking for data not in image");

		context.loadRegion(x,y,w,h);
		
		// In force RGB mode with a non-direct model, stored values go through colorModel rather
		// than being shifted out directly.
		if (!isDirect && context.isForceRgb())
		{
			// Full-width rows with a matching scanline are contiguous in both arrays, so one run
			// from y*width covers the region. The bounds check forces x to 0 when w equals width.
			if (w == width && w == scanline)
				readChannelBytes(channel, offset, offset + w*h, bytes, y*width);
			else
			{
				int screenIndex = x + y * width;
				for (int i = h; --i >= 0; screenIndex += width)
				{
					readChannelBytes(channel, offset, offset + w, bytes, screenIndex);
					offset += scanline;
				}
			}
		}
		else if (w == width && w == scanline)
		{
			int screenIndex = y * width;
			int max = offset + w * h;
			switch(channel)
			{
				case 0:
					while (offset < max)
						bytes[offset++] = (byte)(pixels[screenIndex++] >> 24 & 0xff);
					break;
				case 1:
					while (offset < max)
						bytes[offset++] = (byte)(pixels[screenIndex++] >> 16 & 0xff);
					break;
				case 2:
					while (offset < max)
						bytes[offset++] = (byte)(pixels[screenIndex++] >> 8 & 0xff);
					break;
				case 3:
					while (offset < max)
						bytes[offset++] = (byte)(pixels[screenIndex++] & 0xff);
					break;
			}
		}
		else
		{
			int screenIndex = x + y * width;
			int screenScanline = width - w;
			int outputScanline = scanline - w;
			int max = offset + w;
			int maxInc = scanline;
			switch(channel)
			{
				case 0:
					for (int i = h; --i >= 0;)
					{
						while (offset < max)
							bytes[offset++] = (byte)(pixels[screenIndex++] >> 24 & 0xff);
						screenIndex += screenScanline;
						offset += outputScanline;
						// max moves by a full output scanline, while offset has just been advanced
						// by the same total (w written plus scanline - w skipped).
						max += maxInc;
					}
					break;
				case 1:
					for (int i = h; --i >= 0;)
					{
						while (offset < max)
							bytes[offset++] = (byte)(pixels[screenIndex++] >> 16 & 0xff);
						screenIndex += screenScanline;
						offset += outputScanline;
						max += maxInc;
					}
					break;
				case 2:
					for (int i = h; --i >= 0;)
					{
						while (offset < max)
							bytes[offset++] = (byte)(pixels[screenIndex++] >> 8 & 0xff);
						screenIndex += screenScanline;
						offset += outputScanline;
						max += maxInc;
					}
					break;
				case 3:
					for (int i = h; --i >= 0;)
					{
						while (offset < max)
							bytes[offset++] = (byte)(pixels[screenIndex++] & 0xff);
						screenIndex += screenScanline;
						offset += outputScanline;
						max += maxInc;
					}
					break;
			}
		}
	}
    
    /**
     * 
     * Same as 'getRegion()' but copies whole ARGB pixels into an int array
     */
    public void getRegionInts(int x, int y, int w, int h, final int[] ints, int offset, final int scanline)
        throws JimiException
    {
        if (w > 0 && h > 0 && w * h + offset > ints.length)
            throw new JimiException("output array not large enough for requested data");
        if (x < 0 || y < 0 || x + w > width || y + h > height)
            throw new JimiException("asking for data not in image");
            
		context.loadRegion(x,y,w,h);
		if (!isDirect && context.isForceRgb())
		{
			if (w == width && w == scanline)
				convertToArgb(offset, offset + w*h, ints, y*width);
			else
			{
				int screenIndex = x + y * width;
				for (int i = h; --i >= 0; screenIndex += width)
				{
					convertToArgb(offset, offset + w, ints, screenIndex);
					offset += scanline;
				}
			}
			return;
		}

        if (w == width && w == scanline)
            System.arraycopy(pixels, y*width, ints, offset, w*h);
        else
        {
        	int screenIndex = x + y * width;
        	for (int i = h; --i >= 0; screenIndex += width)
        	{
				System.arraycopy(pixels, screenIndex, ints, offset, w);
				offset += scanline;
        	}
        }
    }
    
	/**
	 * <p>
	 * Gets the given channel of a single row.
	 * </p>
	 * @param channel channel to read
	 * @param y the row
	 * @param bytes destination array
	 * @param offset offset into output array
	 * @throws JimiException if bytes is too small
	 */
	public void getRow(int channel, int y, byte[] bytes, int offset)
		throws JimiException
	{
		if (width > bytes.length - offset)
			throw new JimiException("image width greater than data output width");
		
		context.loadRow(y);
		int screenIndex = y * width;
		int max = offset + width;

		if (!isDirect && context.isForceRgb())
			readChannelBytes(channel, offset, max, bytes, screenIndex);
		else
		{
			switch(channel)
			{
				case 0:
					while (offset < max)
						bytes[offset++] = (byte)(pixels[screenIndex++] >> 24 & 0xff);
					break;
				case 1:
					while (offset < max)
						bytes[offset++] = (byte)(pixels[screenIndex++] >> 16 & 0xff);
					break;
				case 2:
					while (offset < max)
						bytes[offset++] = (byte)(pixels[screenIndex++] >> 8 & 0xff);
					break;
				case 3:
					while (offset < max)
						bytes[offset++] = (byte)(pixels[screenIndex++] & 0xff);
					break;
			}
		}
	}
	
	public void getRowRgb(int y, byte[] bytes, int offset) throws JimiException
	{
	    if (width * 3 > bytes.length - offset)
			throw new JimiException("image width greater than data output width");
		
		context.loadRow(y);

		int screenIndex = y * width;
		int max = offset + width * 3;

		if (!isDirect && context.isForceRgb())
		{
			convertToRgb(offset, max, bytes, screenIndex);
			return;
		}
		else
		{
			while (offset < max)
			{
				// Output order is R, G, B, so alpha is dropped and the stored ARGB order is
				// changed.
				int argb = pixels[screenIndex++];
				bytes[offset++] = (byte)(argb >> 16 & 0xff);
				bytes[offset++] = (byte)(argb >> 8 & 0xff);
				bytes[offset++] = (byte)(argb & 0xff);
			}
		}
	}
	
	public void getRowRgba(int y, byte[] bytes, int offset) throws JimiException
	{
	    if (width * 4 > bytes.length - offset)
			throw new JimiException("byte[] image width greater than data output width");
		
		context.loadRow(y);

		int screenIndex = y * width;
		int max = offset + width * 4;

		if (!isDirect && context.isForceRgb())
		{
			convertToRgba(offset, max, bytes, screenIndex);
			return;
		}
		else
		{
			while (offset < max)
			{
				int argb = pixels[screenIndex++];
				bytes[offset++] = (byte)(argb >> 16 & 0xff);
				bytes[offset++] = (byte)(argb >> 8 & 0xff);
				bytes[offset++] = (byte)(argb & 0xff);
				// Alpha goes last (RGBA), although it is stored first.
				bytes[offset++] = (byte)(argb >> 24 & 0xff);
			}
		}
	}
	
	/**
	 * 
	 * Gets width amount of ints into the int[]
	 */
	public void getRowInts(int y, int[] ints, int offset)
	    throws JimiException
	{
	    if (width > ints.length - offset)
            throw new JimiException("image width greater than data output width");
		
		context.loadRow(y);
		if (!isDirect && context.isForceRgb())
		{
			convertToArgb(offset, offset + width, ints, y * width);
			return;
		}
		
	    System.arraycopy(pixels, y*width, ints, offset, width);
	}
	
	/**
	 * <p>
	 * Gets the pixel at x,y.
	 * </p>
	 * @return the ARGB value in force RGB mode, else the stored pixel
	 * @throws JimiException
	 */
	public long getPixel(int x, int y) throws JimiException
	{
		context.loadRegion(x, y, 1, 1);
		int screenIndex = x + y * width;
		long pixel;
		// Both paths return all 32 bits as an unsigned long, as setPixel stores them.
		if (!isDirect && context.isForceRgb())
			pixel = colorModel.getRGB(pixels[screenIndex]) & 0xffffffffL;
		else
			pixel = pixels[screenIndex] & 0xffffffffL;
		return pixel;
	}
	
    /**
     * <p>
     * Delivers the given row to the consumer.
     * </p>
     * @param y the row to deliver
     * @param consumer the consumer to receive the pixel data
     * @return 1
     * @throws JimiException
	 * @see ImageConsumer
     */
    public int deliverRow(int y, ImageConsumer consumer) throws JimiException
    {
    	getRowInts(y, rowBuffer, 0);
        // Scansize 0 is accepted because only one row is delivered.
        consumer.setPixels(0, y, width, 1, colorModel, rowBuffer, 0, 0);
    	return 1;
    }
    
    public void deliverRows(int y1, int y2, ImageConsumer consumer)
        throws JimiException
    {
        //reallocate the buffer whenever the number of rows changes
        int numRows = y2 - y1 + 1;
        
        if (numRows != bufferedRows)
        {
        	rowsBuffer = new int[numRows * width];
        	bufferedRows = numRows;
        }
        getRegionInts(0, y1, width, numRows, rowsBuffer, 0, width);
        consumer.setPixels(0, y1, width, numRows, colorModel, rowsBuffer, 0, width);
    }
    
    
	/**
	 * @see ImageData#hasPixels
	 */
	public final boolean hasPixels() throws JimiException
	{
		// True once setData or allocatePixels has supplied an array.
		if (pixels == null)
			return false;
		else
			return true;
	}
	
	/**
	 * The stored value is passed through colorModel, so it may be an index rather than ARGB. The
	 * result is repacked as ARGB.
	 */
	protected void convertToArgb(int offset, int max, int[] ints, int screenIndex)
	{
		while (offset < max)
		{
			int argb = pixels[screenIndex++];
			ints[offset++] = colorModel.getAlpha(argb)<<24 | colorModel.getRed(argb)<<16
							| colorModel.getGreen(argb)<<8 | colorModel.getBlue(argb);
		}
	}
	
	protected void convertToRgb(int offset, int max, byte[] bytes, int screenIndex)
	{
		while (offset < max)
		{
			int argb = pixels[screenIndex++];
			bytes[offset++] = (byte)(colorModel.getRed(argb));
			bytes[offset++] = (byte)(colorModel.getGreen(argb));
			bytes[offset++] = (byte)(colorModel.getBlue(argb));
		}
	}
	
	protected void convertToRgba(int offset, int max, byte[] bytes, int screenIndex)
	{
		while (offset < max)
		{
			int argb = pixels[screenIndex++];
			bytes[offset++] = (byte)(colorModel.getRed(argb));
			bytes[offset++] = (byte)(colorModel.getGreen(argb));
			bytes[offset++] = (byte)(colorModel.getBlue(argb));
			bytes[offset++] = (byte)(colorModel.getAlpha(argb));
		}	
	}
	
	/**
	 * Used for decoding when ForceRgb flag is set and colordata non-RGB
	 */
	protected void readChannelBytes(int channel, int off, int max, byte[] bytes, int screenIndex)
	{
		// Channel numbering matches setRegion: 0 alpha, 1 red, 2 green, 3 blue.
		switch (channel)
		{
			case 0:
				while (off < max)
					bytes[off++] = (byte)colorModel.getAlpha(pixels[screenIndex++]);
				break;
			case 1:
				while (off < max)
					bytes[off++] = (byte)colorModel.getRed(pixels[screenIndex++]);
				break;
			case 2:
				while (off < max)
					bytes[off++] = (byte)colorModel.getGreen(pixels[screenIndex++]);
				break;
			case 3:
				while (off < max)
					bytes[off++] = (byte)colorModel.getBlue(pixels[screenIndex++]);
				break;
		}
	}
	
	public void waitStorage() throws JimiException
	{
		// Always throws.
		throw new ConfigurationException("JimiImageImpl isnt handling waitStorage()");
	}
	
	/**
	 * 
	 * Determines the transparency state of the pixel data
	 * 
	 * <i>Note: only examines the pixel data, this does not imply previous
	 * knowledge of 'transparency'</i>
	 *
	 * @return 0 if the color model has no alpha, 1 if translucent, 2 if opaque, 3 if transparent
	 * @throws JimiException
	 */
	public int getTransparencyState() throws JimiException
	{
		// Only a DirectColorModel with a zero alpha mask short-circuits; other models without
		// alpha fall through to the pixel scan.
		if (colorModel instanceof DirectColorModel
		    && ((DirectColorModel)colorModel).getAlphaMask() == 0)
			   return 0;
	
		int alpha;
		int i;
		
		if (isDirect)
		{
		    alpha = pixels[0] & ~0xffffff;
		    // Scans from the last pixel down to index 1 and stops at the first alpha that differs
		    // from pixel 0. i ends at 0 only if every pixel shares pixel 0's alpha. At least one
		    // pixel is needed, since pixel 0 is read unconditionally.
		    for (i = pixels.length; --i > 0 && alpha == (pixels[i] & ~0xffffff););
		}
		else
		{
		    alpha = colorModel.getAlpha(pixels[0]);
		    for (i = pixels.length; --i > 0 && alpha == colorModel.getAlpha(pixels[i]););
	    }
	    
	    if (i != 0)
	       return 1; //alpha values differ
	    else
	    {
	        switch (alpha)
	        {
	            case 0:
	               return 3; //transparent
	            // The direct path keeps alpha in the top byte (0xff000000), while the colour-model
	            // path yields 0..255 (0xff). Both spellings therefore mean fully opaque.
	            case 0xff000000: //-16777216
	                case 0xff: //255
	                   return 2; //opaque
	                default:
	                   return 1; //translucent
	        }
	    }
	}
	
}
