package com.cylelia.jimi;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

/**
 * The default ImageDataFactory: pixel storage in memory, chosen by colour
 * model.
 */
public class MemoryImplementationFactory implements ImageDataFactory
{
	/**
	 * One bit a pixel for 1-bit palettes, one byte a pixel for other palettes,
	 * one int a pixel otherwise.
	 */
	public ImageData
	createImageData(JimiImage image, int width, int height, ColorModel cm)
	{
		if (cm instanceof IndexColorModel)
		{
			if (cm.getPixelSize() == 1)
				return new PackedByteImage(image, width, height, cm);
			return new MemoryByteImage(image, width, height, cm);
		}
		return new MemoryIntImage(image, width, height, cm);
	}

} // class MemoryImplementationFactory
