package com.cylelia.jimi;

import java.awt.Rectangle;

/**
 * Records which rows of an image have arrived, so that readers of a row or
 * region can wait until it has.
 */
class PixelTracker
{
	int width;
	int height;
	boolean[] rows;

	PixelTracker(int w, int h)
	{
		width = w;
		height = h;
		rows = new boolean[Math.max(h, 0)];
	}

	void reset()
	{
		for (int y = rows.length; --y >= 0;)
			rows[y] = false;
	}

	void markRow(int y)
	{
		rows[y] = true;
	}

	/**
	 * Marks the rows the region covers, clipped to the image.
	 */
	void markRegion(int x, int y, int w, int h)
	{
		int end = Math.min(y + h, height);
		for (int row = Math.max(y, 0); row < end; row++)
			rows[row] = true;
	}

	boolean isRowMarked(int y)
	{
		return rows[y];
	}

	boolean isRegionMarked(int x, int y, int w, int h)
	{
		int end = Math.min(y + h, height);
		for (int row = Math.max(y, 0); row < end; row++)
			if (!rows[row])
				return false;
		return true;
	}

	/**
	 * @return the full-width band from the first to the last marked row, empty
	 * when no row is marked
	 */
	Rectangle getBounds()
	{
		int first = 0;
		while (first < rows.length && !rows[first])
			first++;
		if (first == rows.length)
			return new Rectangle();
		int last = rows.length - 1;
		while (!rows[last])
			last--;
		return new Rectangle(0, first, width, last - first + 1);
	}
}
