/*
 * Stores a one-bit-per-pixel image in a single byte array, with each row padded to whole bytes,
 * and converts between that form and one-byte-per-pixel buffers. Writers (setData, setRow,
 * setRegion) go through packBits, and readers (getRow, getRegion) unpack. When the owning
 * JimiImage has force-RGB on, rows are instead mapped through the ColorModel by the convert
 * methods, which briefly switch force-RGB off to reuse getRow. The owner also clips regions and is
 * asked to load rows or regions before they are read. pixels must be allocated by allocatePixels
 * or setData before rows are read or written.
 */
package com.cylelia.jimi;

import com.cylelia.jimi.util.JimiUtil;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 * Image data holding one bit per pixel, packed eight pixels to a byte
 * with the leftmost pixel in the most significant bit.
 */
class PackedByteImage implements ImageData
{
        /**
         * Packed bits, with row y starting at byte y*bytesPerRow; null until allocatePixels or
         * setData runs.
         */
        byte pixels[];
	int     width;
	int     height;
	ColorModel colorModel;

	JimiImage jimiImage;

	/**
	 * Bytes per row rounded up to whole bytes: width 10 gives (10+7)/8 = 2, leaving six padding
	 * bits at the end of each row.
	 */
	int bytesPerRow;
	/**
	 * Scratch buffers reused between calls: rowBuffer holds one packed row for getRow, rowBytes
	 * one unpacked row for getRowInts, consumerRow the row passed by deliverRow, and bandBuffer
	 * the band passed by deliverRows, sized for bandRows rows.
	 */
	byte rowBuffer[];
	byte rowBytes[];
	byte consumerRow[];
	byte bandBuffer[];
	int bandRows;


		public
	PackedByteImage(JimiImage in_im, int in_w, int in_h, ColorModel in_cm)
	{
        this.width = in_w;
		this.height = in_h;
		this.colorModel = in_cm;
		this.jimiImage = in_im;

		this.bytesPerRow = (width + 7)/8;

		rowBuffer = new byte[bytesPerRow];
		rowBytes = new byte[width];
		consumerRow = new byte[width];
	}


		/**
		 * Expects one byte per pixel, width bytes per row, rows back to back; it allocates a fresh
		 * array first, so earlier pixels are dropped.
		 */
		public void
	setData(Object data)
	throws JimiException
	{
		int dataOff = 0;
		byte localData[] = (byte[]) data;
		allocatePixels();
		for (int y=0; y<height; y++)
		{
			setRow(0, y, localData, dataOff, width);
			dataOff += width;
		}
	}


		public void
	allocatePixels()
	throws JimiException
	{
		if ((width < 0) || (height < 0))
		{
			throw new JimiException("invalid dimensions");
		}
		pixels = new byte[bytesPerRow * height];
	}


		public ImageProducer
	getImageProducer()
	throws JimiException
	{
		if (jimiImage.isForceRgb())
		{
			throw new JimiException("no support for force RGB mode on JimiImage");
		}

		if (width < 0)
		{
			throw new JimiException("width unset");
		}

		if (height < 0)
		{
			throw new JimiException("height unset");
		}

		if (colorModel == null)
		{
			throw new JimiException("colorModel unset");
		}

			throw new JimiException("Need to fix getImageProducer for PackedByte");
	}


	public String
	toString()
	{
		StringBuffer sb = new StringBuffer("JimiMemPackedByte w: ");
		sb.append(width);
		sb.append(" byte w: ");
		sb.append(bytesPerRow);
		sb.append(" h: ");
		sb.append(height);
		sb.append(" pixels len: ");
		sb.append((pixels == null) ? 0 : pixels.length);
		sb.append(" properties: ");
		sb.append(jimiImage.getImageProperties().toString());
		return sb.toString();
	}

		/**
		 * clearMasks[i] is 255 with bit i cleared (clearMasks[5] = 0xDF); ANDing it in switches
		 * one pixel off without touching its neighbours.
		 */
		int[] clearMasks = { (1 << 8) - 1 - (1 << 0),
							 (1 << 8) - 1 - (1 << 1),
							 (1 << 8) - 1 - (1 << 2),
							 (1 << 8) - 1 - (1 << 3),
							 (1 << 8) - 1 - (1 << 4),
							 (1 << 8) - 1 - (1 << 5),
							 (1 << 8) - 1 - (1 << 6),
							 (1 << 8) - 1 - (1 << 7) };

	/**
	 * Packs width pixel bytes from buf (zero means bit clear) into the
	 * row of packed starting at packedOff, beginning at bit outOff.
	 */
		void
	packBits(byte[] buf, int bufOff, byte[] packed, int packedOff, int outOff, int width)
	{
		int bufI = bufOff;
		// outOff is a bit offset within the row: outOff 11 starts in byte packedOff+1 at bit
		// position 3 from the left.
		int pkI = packedOff + (outOff/8);
		int startBit = outOff%8;

		int fullBytes = 0;
		if (startBit == 0)
		{
			fullBytes = width/8;
		}
		else
		{
			// Whole bytes left after the leading partial byte is filled; for example, width 10 at
			// startBit 3 fills 5 bits first, leaving (10-5)/8 = 0 full bytes.
			fullBytes = (width-(8-(startBit%8)))/8;
		}

		// Full and trailing bytes start one byte further on when a leading partial byte was
		// written.
		int offs = (startBit==0) ? 0 : 1;

		if (startBit != 0)
		{
			// shift bits until we're on a byte boundary (startBit == 0)
			int bitsAvail = 8-startBit;
			int numBits = (width < (bitsAvail)) ? width : bitsAvail;

			int shift = 7-startBit;
			// Bit 7-startBit-x receives pixel x, so the leftmost pixel lands in the higher bit;
			// bits outside the run keep their old values.
			for (int x=0; x<numBits; x++)
			{
				if (buf[bufI++] == 0)
				{
					packed[pkI] = (byte)(packed[pkI] & clearMasks[shift-x]);
				}
				else
				{
					packed[pkI] |= (1 << ((7-startBit)-x));
				}
			}
		}


		for (int k=0; k<fullBytes; k++)
		{
			// Each full byte is built from eight pixels and stored whole, overwriting its previous
			// contents.
			int t = 0;
			if (buf[bufI++] != 0)
			{
				t += 128;
			}
			if (buf[bufI++] != 0)
			{
				t += 64;
			}
			if (buf[bufI++] != 0)
			{
				t += 32;
			}
			if (buf[bufI++] != 0)
			{
				t += 16;
			}
			if (buf[bufI++] != 0)
			{
				t += 8;
			}
			if (buf[bufI++] != 0)
			{
				t += 4;
			}
			if (buf[bufI++] != 0)
			{
				t += 2;
			}
			if (buf[bufI++] != 0)
			{
				t += 1;
			}
			packed[pkI+offs+k] = (byte)t;
		}

		// Pixels still left: width 10 at startBit 3 leaves (10-5)%8 = 5, written to bits 7 down to
		// 3 of the next byte; the same width aligned at bit 0 leaves 2.
		int lastBits = (startBit==0) ? (width % 8) : ((width - ((8-startBit)%8)) % 8);

		if (lastBits <= 0)
		{
			return;
		}

		int k = 0;
		for (k=0; k<lastBits; k++)
		{
			if (buf[bufI++] == 0)
			{
				packed[pkI+offs+fullBytes]=(byte)
				(packed[pkI+offs+fullBytes] & clearMasks[7-k]);
			}
			else
			{
				packed[pkI+offs+fullBytes]|=(byte)(1<<7-k);
			}
		}
	}


		public void
	setRegion(int channel, int x, int y, int width, int height, byte[] newData, int offset, int scansize)
	throws JimiException
	{
		// The region is clipped to the image before packing; each source row starts scansize bytes
		// after the previous one and is packed at bit offset x of its image row.
		Rectangle region = jimiImage.clipRegion(x, y, width, height);
		x = region.x;
		y = region.y;
		width = region.width;
		height = region.height;

		int rowOffset = bytesPerRow*y;
		int dOff = offset;
		for (int k=0; k<height; k++)
		{
			packBits(newData, dOff, pixels, rowOffset, x, width);

			dOff += scansize;
			rowOffset += bytesPerRow;
		}
	}


		public void
	setRegionInts(int x, int y, int width, int height, int[] newData, int offset, int scansize)
	throws JimiException
	{
		throw new JimiException("int[] param for packed byte[] JimiImage");
	}


		public void
	setRow(int channel, int y, byte[] newData, int offset, int width)
	throws JimiException
	{
		// Only whole rows are accepted, and they are packed from bit 0.
		if (this.width != width)
		{
			throw new JimiException("image width different to data width");
		}

		packBits(newData, offset, pixels, y*bytesPerRow, 0, this.width);
	}


	/**
	 * Copies already packed row bytes into the image.
	 */
		public void
	copyRowSegment(int y, byte[] newData, int offset, int width)
	throws JimiException
	{
		// Here width counts packed bytes, not pixels.
		System.arraycopy(newData, offset, pixels, y*bytesPerRow, width);
	}


		public void
	copyRow(int y, byte[] newData)
	throws JimiException
	{
		System.arraycopy(newData, 0, pixels, y*bytesPerRow, newData.length);
	}


		public void
	setRowBytes(int channel, int y, byte[] newData)
	throws JimiException
	{
		setRow(channel, y, newData, 0, newData.length);
	}


		public void
	setRowInts(int y, int[] newData)
	throws JimiException
	{
		throw new JimiException("int[] param for byte[] JimiImage");
	}

	/**
	 * Sets every pixel to the lowest bit of fillVal.
	 */
		public void
	fill(long fillVal)
	throws JimiException
	{
	    // Only bit 0 of fillVal matters: 3 gives 0xFF (all pixels on, padding bits included) and 2
	    // gives 0.
	    byte b = (fillVal & 1L)!=0?(byte)-1:(byte)0;

		for (int k=0; k<bytesPerRow; k++)
		{
			pixels[k] = b;
		}

		  // copy the first row into the remaining rows
		  int destPos = bytesPerRow;
		  for (int n = 1; n < height; n++)
		  {
			System.arraycopy(pixels, 0, pixels, destPos, bytesPerRow);
			destPos += bytesPerRow;
		  }
	}


		public void
	getRegion(int channel, int x, int y, int regionWidth, int regionHeight, byte[] data, int offset, int scansize)
	throws JimiException
	{
	    // The size check counts regionWidth output bytes per row, matching the full-row rule
	    // below.
	    if ((regionWidth*regionHeight)+offset > data.length)
		{
			throw new JimiException("output array not large enough for requested data");
		}

		if ((x < 0) || (y < 0) || (((x+regionWidth) > width)) ||
			(((y+regionHeight) > height)))
		{
			throw new JimiException("asking for data not in image");
		}

		jimiImage.loadRegion(x, y, regionWidth, regionHeight);

			if (jimiImage.isForceRgb())
			{
				throw new JimiException("getting RGB default data into byte[] not valid");
			}

	    // Only full-width rows with scansize equal to the width are unpacked, one output byte per
	    // pixel.
	    if ((regionWidth != width) || (regionWidth != scansize))
		{
		  throw new JimiException("getting less than full rows currenty unsupported");
		}

		int srcOffset = y*bytesPerRow;
	    for (int k=regionHeight; --k>=0;)
		{
		   JimiUtil.unpackBits(pixels, data, regionWidth, srcOffset, offset);
		   srcOffset += bytesPerRow;
		   offset += regionWidth;
		}
	}


		public void
	getRegionInts(int channel, int x, int y, int width, int[] data, int offset, int scansize)
	throws JimiException
	{
		throw new JimiException("getting less than full rows currenty unsupported");
	}


		public void
	setPixel(int x, int y, long pixel)
	throws JimiException
	{
		// Addressing example: x=10, y=2 and bytesPerRow 2 give byte 1+4 = 5 and bit 7-2 = 5, mask
		// 0x20; only bit 0 of pixel is used.
		int offset = (x / 8) + (y*bytesPerRow);
	    int bit = 7-(x%8);
		if ((pixel & 1L) != 0L)
		{
			// pixel on
			pixels[offset] |= (1 << bit);
		}
		else
		{
        	pixels[offset] &= clearMasks[bit];
		}
	}


	/**
	 * Unpacks an image row into data as one byte per pixel, or, when RGB
	 * is forced, as the given channel looked up in the color model.
	 */
		public void
	getRow(int channel, int y, byte[] data, int offset)
	throws JimiException
	{
	    if ((width) > (data.length-offset))
		{
			throw new JimiException("image width greater than data output width");
		}

		jimiImage.loadRow(y);

		int pixO = y*bytesPerRow;

		int end = offset;
		end += width;

		// desired conversion to RGB (colormap lookup)
		if (jimiImage.isForceRgb())
		{
			// With force-RGB on, data receives the chosen channel's value for each pixel rather
			// than the pixel index.
			convertRowToChannel(channel, offset, end, data, pixO);
		}
		// copy pixels straight out of image
		else
		{
		  // The row is copied into rowBuffer first, then unpacked into data from offset.
		  System.arraycopy(pixels, pixO, rowBuffer, 0, bytesPerRow);

		  JimiUtil.unpackBits(rowBuffer, data, this.width, 0, offset);
		}
	}

		public void
	getRowRgb(int y, byte[] data, int offset)
	throws JimiException
	{
		// data must hold 3*width bytes from offset; the row is loaded by the getRow call inside
		// convertRowToRgb.
		convertRowToRgb(offset, offset + 3*width, data, y*bytesPerRow);
	}

		public void
	getRowRgba(int y, byte[] data, int offset)
	throws JimiException
	{
		// Same as getRowRgb but with four bytes per pixel, alpha last.
		convertRowToRgba(offset, offset + 4*width, data, y*bytesPerRow);
	}

	/**
	 * Copies an image row into data as one int per pixel, or, when RGB
	 * is forced, as ARGB values looked up in the color model.
	 */
		public void
	getRowInts(int y, int[] data, int offset)
	throws JimiException
	{
	    if ((width) > (data.length-offset))
		{
			throw new JimiException("image width greater than data output width");
		}

		jimiImage.loadRow(y);

		int pixO = y*bytesPerRow;

		int end = offset;
		end += width;

		// desired conversion to RGB (colormap lookup)
		if (jimiImage.isForceRgb())
		{
			convertRowToArgb(offset, end, data, pixO);
		}
		// copy pixels straight out of image
		else
		{
		  // Unpacks through getRow into rowBytes, then widens each byte with &0xff so values read
		  // as 0 to 255 rather than sign-extended.
		  getRow(0, y, rowBytes, 0);

		  for (int k=offset; k<end; k++)
		  {
			data[k] = rowBytes[k-offset]&0xff;
		  }
		}
	}


		public long
	getPixel(int x, int y)
	throws JimiException
	{
		// Same addressing as setPixel; returns 1 for a set bit and 0 otherwise.
		return ((pixels[(x/8)+(y*bytesPerRow)] & (1 << (7-(x%8)))) != 0) ? 1 : 0;
	}


		public int
	getTransparencyState()
	throws JimiException
	{
		// Reports 0, the no-alpha state, whatever the color model holds.
		return 0;
	}


		public int
	deliverRow(int y, ImageConsumer to)
	throws JimiException
	{
		getRow(0, y, consumerRow, 0);

		// consumerRow is overwritten by the next call, and the returned 1 tells ImageDelivery to
		// advance by one row.
		to.setPixels(0, y, width, 1, colorModel, consumerRow, 0, 0);

		return 1;
	}


		public void
	deliverRows(int startY, int endY, ImageConsumer to)
	throws JimiException
	{
		// toY is inclusive, so rows 4 to 7 give 4 rows. bandBuffer is reallocated only when the
		// band height changes, and getRegion fills it as full rows starting at x 0.
		int numRows = endY-startY+1;
		if (numRows != bandRows)
		{
		  bandBuffer = new byte[numRows*width];
		  bandRows = numRows;
		}

		getRegion(0, 0, startY, width, numRows, bandBuffer, 0, width);
		to.setPixels(0, startY, width, numRows, colorModel, bandBuffer, 0, width);
	}


	/**
	 * hasPixels()
	 *
	 * @return true if the pixels are allocated
	 */
		public final boolean
	hasPixels()
	throws JimiException
	{
		return pixels != null;
	}


	//////
	////// conversion functions
	//////


		protected void
	convertRowToArgb(int cmStart, int cmEnd, int img[], int rowOffset)
	throws JimiException
	{
		byte rowData[] = new byte[width];
		// force-RGB is turned off around getRow so that it unpacks raw indexes instead of calling
		// a convert method again, and it is turned back on afterwards.
		jimiImage.setForceRgb(false);
		// rowOffset is a byte offset (row*bytesPerRow), so dividing by bytesPerRow recovers the
		// row number.
		getRow(0, rowOffset/bytesPerRow, rowData, 0);
		jimiImage.setForceRgb(true);
		int o = 0;
		for (int k=cmStart; k<cmEnd; k++)
		{
			int v = rowData[o++]&0xff;
			// Each pixel index is looked up in the color model and packed as 0xAARRGGBB: an index
			// mapped to opaque red gives 0xFFFF0000.
			img[k] =  (colorModel.getAlpha(v) << 24) |
					  (colorModel.getRed(v) << 16) |
					  (colorModel.getGreen(v) <<  8) |
					   colorModel.getBlue (v);
		}
	}


		protected void
	convertRowToRgb(int cmStart, int cmEnd, byte img[], int rowOffset)
	throws JimiException
	{
		byte rowData[] = new byte[width];
		// Same force-RGB switch as convertRowToArgb; k advances three bytes per pixel, so
		// cmEnd-cmStart must be 3*width.
		jimiImage.setForceRgb(false);
		getRow(0, rowOffset/bytesPerRow, rowData, 0);
		jimiImage.setForceRgb(true);
		int o=0;
		for (int k=cmStart;k<cmEnd;k+=3)
		{
			int v = rowData[o++]&0xff;
			img[k] = (byte)colorModel.getRed(v);
			img[k+1] = (byte)colorModel.getGreen(v);
			img[k+2] = (byte)colorModel.getBlue(v);
		}
	}


		protected void
	convertRowToRgba(int cmStart, int cmEnd, byte img[], int rowOffset)
	throws JimiException
	{
		byte rowData[] = new byte[width];
		// Four bytes per pixel here, in R, G, B, A order.
		jimiImage.setForceRgb(false);
		getRow(0, rowOffset/bytesPerRow, rowData, 0);
		jimiImage.setForceRgb(true);
		int o=0;
		for (int k=cmStart;k<cmEnd;k+=4)
		{
			int v = rowData[o++]&0xff;
			img[k] = (byte)colorModel.getRed(v);
			img[k+1] = (byte)colorModel.getGreen(v);
			img[k+2] = (byte)colorModel.getBlue(v);
			img[k+3] = (byte)colorModel.getAlpha(v);
		}
	}


		protected void
	convertRowToChannel(int channel, int cmStart, int cmEnd, byte img[], int rowOffset)
	throws JimiException
	{
		byte rowData[] = new byte[width];
		jimiImage.setForceRgb(false);
		getRow(0, rowOffset/bytesPerRow, rowData, 0);
		jimiImage.setForceRgb(true);
		int o=0;
		// Any channel value other than the four CHANNEL constants leaves img untouched.
		switch(channel)
		{
			case(JimiImage.CHANNEL_ALPHA):
			{
				for (int k=cmStart; k<cmEnd; k++)
				{
					img[k] = (byte)colorModel.getAlpha(rowData[o++]&0xff);
				}
			}
			break;
			case(JimiImage.CHANNEL_RED):
			{
				for (int k=cmStart; k<cmEnd; k++)
				{
					img[k] = (byte)colorModel.getRed(rowData[o++]&0xff);
				}
			}
			break;
			case(JimiImage.CHANNEL_GREEN):
			{
				for (int k=cmStart; k<cmEnd; k++)
				{
					img[k] = (byte)colorModel.getGreen(rowData[o++]&0xff);
				}
			}
			break;
			case(JimiImage.CHANNEL_BLUE):
			{
				for (int k=cmStart; k<cmEnd; k++)
				{
					img[k] = (byte)colorModel.getBlue(rowData[o++]&0xff);
				}
			}
			break;
		}
	}

		public void
	waitStorage() throws JimiException
	{
		throw new ConfigurationException("JimiImageImpl isnt handling waitStorage()");
	}

} // class PackedByteImage
