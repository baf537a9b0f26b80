package com.cylelia.jimi.util;

import com.cylelia.jimi.JimiException;
import com.cylelia.jimi.ImageBuilder;
import com.cylelia.jimi.JimiImage;

import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;

/**
 * class that converts full color images to indexed images
 */
public class PaletteConverter
{
	Quantizer quantizer;
	int			maxColors;
	byte[]		palette;
	int			paletteSize;

	protected ImageBuilder imageConverter;

	public PaletteConverter(int maxColors)
	{
        imageConverter = new ImageBuilder(null);
        this.maxColors = maxColors;
		quantizer = new Quantizer(maxColors);
	}

	/**
	 * call this constructor if you want to convert lots of images to the same defined palette
	 * @param palette expected as consecutive R, G, B bytes, indexed from 0 to paletteSize
	 */
	public PaletteConverter(byte[] palette, int paletteSize)
	{
        imageConverter = new ImageBuilder(null);
        this.palette = palette;
		this.paletteSize = paletteSize;
	}

	/**
	 * this method converts full color images to indexed 8-bit images by mapping each pixel
	 * to an entry of a quantized or fixed palette
	 *
     * @return  a JimiImage that has been converted for representation in the new palette
	 */
	public JimiImage convertToIndexedMapped(ImageProducer imgSource) throws JimiException
	{
		JimiImage fullColorImage = imageConverter.createPreparedFromProducer(imgSource);		
		ColorModel colorModel = fullColorImage.getColorModel();

		if(colorModel instanceof IndexColorModel)	// if we detect that the original is indexed already
		{
			if( ((IndexColorModel)colorModel).getMapSize() <= maxColors ) return fullColorImage;	// then don't convert
		}

		JimiImage convertedImage;
		if(quantizer != null) {
			collectColors(fullColorImage);
			byte[] newPalette = new byte[maxColors*3];
			int colorCount = quantizer.buildPalette(newPalette); // quantize to at most maxColors colors
			colorModel = new IndexColorModel(8, colorCount, newPalette, 0, false);
			convertedImage = imageConverter.createEmptyPrepared(fullColorImage.getWidth(), 
				fullColorImage.getHeight(), colorModel);

			mapPixels(newPalette, colorCount, convertedImage, fullColorImage);
		} else {
			colorModel = new IndexColorModel(8, paletteSize, palette, 0, false);
			convertedImage = imageConverter.createEmptyPrepared(fullColorImage.getWidth(), 
				fullColorImage.getHeight(), colorModel);

			mapPixels(palette, paletteSize, convertedImage, fullColorImage);
		}

		return convertedImage;
	}

	/**
	 * this method converts full color images to indexed 8-bit images using dithering and a
	 * quantized or fixed palette
	 *
     * @return  a JimiImage that has been converted for representation in the new palette
	 */
	public JimiImage convertToIndexedDithered(ImageProducer imgSource) throws JimiException
	{
		JimiImage fullColorImage = imageConverter.createPreparedFromProducer(imgSource);		
		ColorModel colorModel = fullColorImage.getColorModel();

		if(colorModel instanceof IndexColorModel)	// if we detect that the original is indexed already
		{
			if( ((IndexColorModel)colorModel).getMapSize() <= maxColors ) return fullColorImage;	// then don't convert
		}

		JimiImage convertedImage;
		if(quantizer != null) {
			collectColors(fullColorImage);
			byte[] newPalette = new byte[maxColors*3];
			int colorCount = quantizer.buildPalette(newPalette); // quantize to at most maxColors colors
			colorModel = new IndexColorModel(8, colorCount, newPalette, 0, false);
			convertedImage = imageConverter.createEmptyPrepared(fullColorImage.getWidth(), 
				fullColorImage.getHeight(), colorModel);

			ditherPixels(newPalette, colorCount, convertedImage, fullColorImage);
		} else {
			colorModel = new IndexColorModel(8, paletteSize, palette, 0, false);
			convertedImage = imageConverter.createEmptyPrepared(fullColorImage.getWidth(), 
				fullColorImage.getHeight(), colorModel);

			ditherPixels(palette, paletteSize, convertedImage, fullColorImage);
		}

		return convertedImage;
	}

	// uses the quantizer to map pixels from the source to the destination palette
	private void mapPixels(byte[] newPalette, int colorCount, JimiImage convertedImage, JimiImage originalImage) throws JimiException
	{
		int rgbVal[] = new int[originalImage.getWidth()];
		PaletteLookup lookup = new PaletteLookup(newPalette);
		int width = originalImage.getWidth();
		byte colorIndices[] = new byte[width];

		for (int y=0; y<originalImage.getHeight(); ++y)
		{
			originalImage.getRowInts(y, rgbVal, 0);

			for (int x=0; x<convertedImage.getWidth(); ++x)
			{
                if(quantizer != null) {
                    int colorIdx = quantizer.lookupColor(rgbVal[x]) / 3;
                    colorIndices[x] = (byte)(colorIdx);
                } else {
					int rgb = rgbVal[x];
					// look up the color by its 5-bit-per-channel RGB value
					int colorIdx = lookup.lookupTable[((rgb & 0xF80000) >> 9) + ((rgb & 0xF800) >> 6) + ((rgb & 0xF8) >> 3)];
					colorIndices[x] = (byte)(colorIdx&0xFF);
				}
			}

            convertedImage.setRow(0, y, colorIndices, 0, colorIndices.length); 
		}

		convertedImage.markLoaded();
	}

	// returns the index of the palette entry closest to searchColor
	int nearestColorIndex(byte[] pPalette, int noofPaletteEntries, int searchColor)
	{
		int result = 0;
		long smallestDiffSquared = 2000000000; // a big number

		int searchColor_r = (searchColor & 0xFF0000) >> 16;
		int searchColor_g = (searchColor & 0x00FF00) >> 8;
		int searchColor_b = searchColor & 0x0000FF;

		int j = noofPaletteEntries;
		while (--j >= 0)
		{
			int palColor_r = (pPalette[j * 3]) & 0xFF;
			int palColor_g = (pPalette[j * 3 + 1]) & 0xFF;
			int palColor_b = (pPalette[j * 3 + 2]) & 0xFF;
			long colorDiff_r = searchColor_r - palColor_r;
			long colorDiff_g = searchColor_g - palColor_g;
			long colorDiff_b = searchColor_b - palColor_b;

			long colorDiffSq = colorDiff_r * colorDiff_r + colorDiff_g * colorDiff_g + colorDiff_b * colorDiff_b;
			if (colorDiffSq < smallestDiffSquared)
			{
				result = j;
				smallestDiffSquared = colorDiffSq;
			}
		}

		return result;
	}

	// dithers pixels from the source into the destination palette
	private void ditherPixels(byte[] newPalette, int colorCount, JimiImage convertedImage, JimiImage originalImage) throws JimiException
	{
		int rgbVal[] = new int[originalImage.getWidth()];
		Ditherer d = new Ditherer(newPalette, colorCount, originalImage.getWidth());

		int width = originalImage.getWidth();
		byte colorIndices[] = new byte[width];

		for (int y=0; y<originalImage.getHeight(); ++y)
		{
			originalImage.getRowInts(y, rgbVal, 0);
			d.dither(rgbVal, colorIndices);
            convertedImage.setRow(0, y, colorIndices, 0, colorIndices.length); 
		}

		convertedImage.markLoaded();
	}

    private void collectColors(JimiImage jimiImage) throws JimiException
    {
        int rgbVal[] = new int[jimiImage.getWidth()];
		jimiImage.setForceRgb(true);
		for (int y=0; y<jimiImage.getHeight(); ++y)
		{
            jimiImage.getRowInts(y, rgbVal, 0);
			quantizer.addColors(rgbVal);
		}
    }

}
