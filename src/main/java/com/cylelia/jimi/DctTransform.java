package com.cylelia.jimi;

/**
 * <p>
 * The 8x8 forward discrete cosine transform of baseline JPEG.
 * </p>
 */
public class DctTransform
{
    /**
     * <p>
     * COS[u][x] = C(u)/2 * cos((2x+1)u*pi/16), with C(0) = 1/sqrt(2) and C(u) = 1 otherwise.
     * </p>
     */
    static final double[][] COS = new double[8][8];

    static
    {
        for (int u = 0; u < 8; u++)
            for (int x = 0; x < 8; x++)
                COS[u][x] = (u == 0 ? Math.sqrt(0.5) : 1.0) / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
    }

    /**
     * <p>
     * Transforms a row-major 8x8 block in place: entry v*8+u becomes the coefficient of vertical
     * frequency v and horizontal frequency u, rounded to the nearest integer.
     * </p>
     */
    static void forwardDct(int[] block)
    {
        double[] rows = new double[64];
        // along each row
        for (int y = 0; y < 8; y++)
            for (int u = 0; u < 8; u++)
            {
                double sum = 0;
                for (int x = 0; x < 8; x++)
                    sum += COS[u][x] * block[y * 8 + x];
                rows[y * 8 + u] = sum;
            }
        // then down each column
        for (int u = 0; u < 8; u++)
            for (int v = 0; v < 8; v++)
            {
                double sum = 0;
                for (int y = 0; y < 8; y++)
                    sum += COS[v][y] * rows[y * 8 + u];
                block[v * 8 + u] = (int)Math.round(sum);
            }
    }
}
