package com.cylelia.jimi.util;

/**

it creates a mapping between any 24 bit rgb and a indexed palette color
it searches for the "closest" color to a 24 bit color to the specified palette
and stores the result in a table for quick access

 */
class PaletteLookup
{
	
	static final int CHANNEL_BITS 		= 5; 										// 5 bit channels
	static final int BYTES_PER_COLOR 	= 3; 										// r, g, b bytes per palette entry
	static final int CHANNEL_MASK		= (1 << CHANNEL_BITS) - 1;				// 0000000000011111, or 31
	static final int GREEN_MASK 		= CHANNEL_MASK << CHANNEL_BITS;			// 0000001111100000, or 992
	static final int RED_MASK 			= GREEN_MASK << CHANNEL_BITS;			// 0111110000000000, or 31744
	static final int CHANNEL_RANGE		= (1 << CHANNEL_BITS);						// 32
	
	byte[] palette;												// indexed colors (r,g,b) as the source for the lookup
	int colorCount;												// number of colors
	int spare;													// not used
	byte[] lookupTable;											// big table for quick lookup for 24 bit color to 8 bit indexed color
	
    PaletteLookup(byte[] pal)
    {
        this.palette = pal;
        this.colorCount = palette.length / BYTES_PER_COLOR; 					// 256 colors: length = 768
        // Index is r<<10 | g<<5 | b over the top 5 bits of each channel; * binds before <<, so
        // this is 1 << 15.
        this.lookupTable = new byte[1 << 3 * CHANNEL_BITS]; 					// 32768 entries, each with idx value/entry
        buildTable(new int[1 << 3 * CHANNEL_BITS]); 							// 32768 entries of best squared distance so far
    }
	
    /*
     for every palette color the squared distance to the centre of each 15 bit color cell
     is computed incrementally; each cell keeps the index of the closest palette color
     */
	void buildTable(int[] distances)
    {
        byte[] table = lookupTable;
        for (int i = 0; i < colorCount; i++)
        {
						int r = palette[BYTES_PER_COLOR * i]&255;
						int g = palette[BYTES_PER_COLOR * i+1]&255;
						int b = palette[BYTES_PER_COLOR * i+2]&255;
						// Cells are 8 wide on the 0..255 scale, so cell 0 is centred on 4 and d0
						// is the distance to cell (0,0,0).
						int dr = r- 8 / 2;
						int dg = g- 8 / 2;
						int db = b- 8 / 2;
						int d0 = dr * dr + dg * dg + db * db;
						// Moving from cell k to k+1 adds 128-16r at k=0, and the step grows by 128
						// each time. For r=0 that gives 16, then 144.
						int dr2 = 2 * ((1 << 6)-(r << 8 - CHANNEL_BITS));
						int dg2 = 2 * ((1 << 6)-(g << 8 - CHANNEL_BITS));
						int db2 = 2 * ((1 << 6)-(b << 8 - CHANNEL_BITS));
						int idx = 0;
						int dr0 = dr2;
            // dr, dg and db are reused as cell counters, and idx follows the same red-high layout
            // that getIndex reads.
            for ( dr = 0; dr < CHANNEL_RANGE; dr++)
            {
								int d1 = d0;
								int dg0 = dg2;
                for (dg = 0; dg < CHANNEL_RANGE; dg++)
                {
										int d2 = d1;
										int db0 = db2;
                    for (db = 0; db < CHANNEL_RANGE; db++)
                    {
                        // distances starts at zero, so color 0 fills every cell first, and the
                        // strict > keeps the lower index on ties.
                        if (i == 0 || distances[idx] > d2)
                        {
                        	distances[idx] = d2;
                            table[idx] = (byte) i;
                        }
												d2 += db0;
												db0 += 4 * CHANNEL_RANGE;
												idx++;
                    }
										d1 += dg0;
										dg0 += 4 * CHANNEL_RANGE;
                }
								d0 += dr0;
								dr0 += 4 * CHANNEL_RANGE;
            }
        }
    }

	public final int getIndex(int c) 
	{
		// This keeps the top 5 bits of each byte of 0xRRGGBB, and bits above 23 are masked off.
		int r = (c >> (24 - 3 * CHANNEL_BITS)) & RED_MASK;
		int g = (c >> (16 - 2 * CHANNEL_BITS)) & GREEN_MASK;
		int b = (c >> (8 - CHANNEL_BITS)) & CHANNEL_MASK;
		return lookupTable[r + g + b] & 255;
	}
	
	public final int getIndex(int r, int g, int b)
	{
		// Only bits 3..7 of each argument count, so 256 maps like 0.
		r = (r << (3 * CHANNEL_BITS - 8)) & RED_MASK;
		g = (g << (2 * CHANNEL_BITS - 8)) & GREEN_MASK;
		b = (b >> (8 - CHANNEL_BITS)) & CHANNEL_MASK;
		return lookupTable[r + g + b] & 255;
	}
}
