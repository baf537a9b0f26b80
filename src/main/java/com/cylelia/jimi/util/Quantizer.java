package com.cylelia.jimi.util;

/**
 * Median cut colour quantizer: collects the colours of an image into a
 * histogram of 5 bits a channel, then splits the box of collected colours at
 * its median along its longest side until there are maxColors boxes. Each
 * box gives the mean of the colours in it as a palette entry.
 */
public class Quantizer
{
	static final int BINS = 1 << 15;

	int maxColors;
	int[] counts = new int[BINS];
	long[] redSums = new long[BINS];
	long[] greenSums = new long[BINS];
	long[] blueSums = new long[BINS];

	byte[] palette;
	int colorCount;

	public Quantizer(int maxColors)
	{
		this.maxColors = maxColors;
	}

	static int binOf(int rgb)
	{
		return ((rgb >> 9) & 0x7c00) | ((rgb >> 6) & 0x3e0) | ((rgb >> 3) & 0x1f);
	}

	/** the 5-bit red (axis 0), green (1) or blue (2) value of a bin */
	static int axisValue(int bin, int axis)
	{
		return (bin >> (10 - 5 * axis)) & 0x1f;
	}

	public void addColors(int[] rgbRow)
	{
		for (int i = 0; i < rgbRow.length; i++)
		{
			int rgb = rgbRow[i];
			int bin = binOf(rgb);
			counts[bin]++;
			redSums[bin] += (rgb >> 16) & 0xff;
			greenSums[bin] += (rgb >> 8) & 0xff;
			blueSums[bin] += rgb & 0xff;
		}
	}

	/**
	 * Fills palette with R, G, B bytes of at most maxColors colours.
	 * @return the number of colours written
	 */
	public int buildPalette(byte[] palette)
	{
		int used = 0;
		for (int bin = 0; bin < BINS; bin++)
			if (counts[bin] > 0)
				used++;
		int[] bins = new int[used];
		used = 0;
		for (int bin = 0; bin < BINS; bin++)
			if (counts[bin] > 0)
				bins[used++] = bin;

		// box i holds bins[boxStart[i]] to bins[boxStart[i+1]-1]
		int[] boxStart = new int[maxColors + 1];
		int boxes = (used > 0) ? 1 : 0;
		boxStart[1] = used;
		while (boxes < maxColors)
		{
			int best = -1, bestAxis = 0, bestRange = 0;
			for (int box = 0; box < boxes; box++)
				for (int axis = 0; axis < 3; axis++)
				{
					int min = 31, max = 0;
					for (int i = boxStart[box]; i < boxStart[box + 1]; i++)
					{
						int v = axisValue(bins[i], axis);
						if (v < min) min = v;
						if (v > max) max = v;
					}
					if (max - min > bestRange)
					{
						best = box;
						bestAxis = axis;
						bestRange = max - min;
					}
				}
			if (best < 0)
				break;	// every box holds a single colour cell
			int split = splitAtMedian(bins, boxStart[best], boxStart[best + 1], bestAxis);
			System.arraycopy(boxStart, best + 1, boxStart, best + 2, boxes - best);
			boxStart[best + 1] = split;
			boxes++;
		}

		for (int box = 0; box < boxes; box++)
		{
			long n = 0, r = 0, g = 0, b = 0;
			for (int i = boxStart[box]; i < boxStart[box + 1]; i++)
			{
				n += counts[bins[i]];
				r += redSums[bins[i]];
				g += greenSums[bins[i]];
				b += blueSums[bins[i]];
			}
			palette[box * 3] = (byte)((r + n / 2) / n);
			palette[box * 3 + 1] = (byte)((g + n / 2) / n);
			palette[box * 3 + 2] = (byte)((b + n / 2) / n);
		}
		this.palette = palette;
		colorCount = boxes;
		return boxes;
	}

	/**
	 * Sorts bins[start..end) along the axis and returns where the second half
	 * begins: the first bin at which half the pixels of the box are passed,
	 * leaving at least one bin on each side.
	 */
	int splitAtMedian(int[] bins, int start, int end, int axis)
	{
		int[] sorted = new int[end - start];
		int k = 0;
		for (int v = 0; v < 32; v++)
			for (int i = start; i < end; i++)
				if (axisValue(bins[i], axis) == v)
					sorted[k++] = bins[i];
		System.arraycopy(sorted, 0, bins, start, sorted.length);

		long total = 0;
		for (int i = start; i < end; i++)
			total += counts[bins[i]];
		long seen = 0;
		int split = start;
		while (split < end - 2 && (seen += counts[bins[split]]) * 2 < total)
			split++;
		return split + 1;
	}

	/**
	 * @return the offset in the palette (index * 3) of the entry nearest to rgb
	 */
	public int lookupColor(int rgb)
	{
		return nearestIndex(palette, colorCount, (rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff) * 3;
	}

	/**
	 * @return the index of the palette entry nearest to r, g, b
	 */
	static int nearestIndex(byte[] palette, int colorCount, int r, int g, int b)
	{
		int best = 0;
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < colorCount; i++)
		{
			int dr = r - (palette[i * 3] & 0xff);
			int dg = g - (palette[i * 3 + 1] & 0xff);
			int db = b - (palette[i * 3 + 2] & 0xff);
			int distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance)
			{
				best = i;
				bestDistance = distance;
			}
		}
		return best;
	}
}
