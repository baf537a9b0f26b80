package com.cylelia.jimi.util;

/**
 * Maps rows of RGB pixels to palette indexes with Floyd-Steinberg error
 * diffusion: the error of each pixel goes 7/16 to the next pixel of the row,
 * and 3/16, 5/16 and 1/16 to the three pixels below it in the next row.
 */
public class Ditherer
{
	byte[] palette;
	int colorCount;
	int width;
	/** error carried into this row and the next, three channels a pixel, one pixel of margin each side */
	int[] thisRowError;
	int[] nextRowError;

	public Ditherer(byte[] palette, int colorCount, int width)
	{
		this.palette = palette;
		this.colorCount = colorCount;
		this.width = width;
		thisRowError = new int[(width + 2) * 3];
		nextRowError = new int[(width + 2) * 3];
	}

	public void dither(int[] rgbRow, byte[] indexes)
	{
		int[] wanted = new int[3];
		for (int x = 0; x < width; x++)
		{
			int rgb = rgbRow[x];
			int e = (x + 1) * 3;
			for (int c = 0; c < 3; c++)
			{
				int v = ((rgb >> (16 - 8 * c)) & 0xff) + thisRowError[e + c] / 16;
				wanted[c] = v < 0 ? 0 : v > 255 ? 255 : v;
			}
			int index = Quantizer.nearestIndex(palette, colorCount, wanted[0], wanted[1], wanted[2]);
			indexes[x] = (byte)index;
			for (int c = 0; c < 3; c++)
			{
				int error = wanted[c] - (palette[index * 3 + c] & 0xff);
				thisRowError[e + 3 + c] += error * 7;
				nextRowError[e - 3 + c] += error * 3;
				nextRowError[e + c] += error * 5;
				nextRowError[e + 3 + c] += error;
			}
		}
		int[] swap = thisRowError;
		thisRowError = nextRowError;
		nextRowError = swap;
		for (int i = 0; i < nextRowError.length; i++)
			nextRowError[i] = 0;
	}
}
