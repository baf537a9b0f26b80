package com.cylelia.jimi;

/**
 * Finds the part of an animation frame that differs from the frame before it,
 * so that only that part needs to be written.
 */
class FrameDiffer {

	int width;
	int height;
	/** palette indexes of the frame before, one row each */
	byte[][] previous;

	FrameDiffer(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Remembers the frame. From the second frame on, it returns the smallest
	 * rectangle of the frame that holds every pixel differing from the frame
	 * before, with the frame's colour model, and puts its left and top into
	 * offset[0] and offset[1]; a frame equal to the one before gives its top
	 * left pixel. The first frame is returned as it is, at 0,0.
	 */
	JimiImage computeDifference(JimiImage frame, int[] offset)
	    throws JimiException {
		byte[][] rows = new byte[height][width];
		for (int y = 0; y < height; y++)
			frame.getRow(0, y, rows[y], 0);

		byte[][] before = previous;
		previous = rows;
		offset[0] = 0;
		offset[1] = 0;
		if (before == null) return frame;

		int left = width, right = -1, top = height, bottom = -1;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				if (rows[y][x] != before[y][x]) {
					if (x < left) left = x;
					if (x > right) right = x;
					if (y < top) top = y;
					bottom = y;
				}
		if (right < 0) {
			left = 0;
			right = 0;
			top = 0;
			bottom = 0;
		}

		int w = right - left + 1;
		int h = bottom - top + 1;
		JimiImage part = ((ImageBuilder) frame).createEmptyPrepared(w, h,
		    frame.getColorModel());
		for (int y = 0; y < h; y++)
			part.setRegion(0, 0, y, w, 1, rows[top + y], left, w);
		offset[0] = left;
		offset[1] = top;
		return part;
	}
}
