package com.cylelia.jimi;

/**
 *  Utility methods to downsample the chroma components.
 *  Currently this only performs 2h1v and 2h2v subsampling.
 */
public class Downsampler
{


  /**
   * Downsamples 2h1v (naive).
   */
  public static void downsampleH2V1( int width, int height, short src[][], short dst[][] )
    {
      int sy = 0;
      for ( int y = 0; y < height; y++, sy++ )
        {
          int sx = 0;
          // Source columns 2x and 2x+1 are read, so each src row needs at least 2*width entries.
          // Adding 1 rounds halves up: (3+4+1)/2 = 4.
          for ( int x = 0; x < width; x++, sx += 2 )
            dst[y][x] = (short)((src[sy][sx] + src[sy][sx+1] + 1)/2);
        }
    }


  /**
   * Downsamples 2h2v (naive).
   */
  public static void downsampleH2V2( int width, int height, short src[][], short dst[][] )
    {
      int sy = 0;
      for ( int y = 0; y < height; y++, sy += 2 )
        {
          int sx = 0;
          // Reads a 2x2 block, so src needs 2*height rows and 2*width columns. Adding 2 rounds the
          // average to the nearest value: (10+11+11+12+2)/4 = 11.
          for ( int x = 0; x < width; x++, sx += 2 )
            dst[y][x] = (short)((src[sy][sx] + src[sy][sx+1] + src[sy+1][sx] + src[sy+1][sx+1] + 2)/4);
        }
    }


  /**
   * Special copy subsampler.
   */
  public static void copy( int width, int height, short src[][], short dst[][] )
    {
     for (int y=0; y<height; y++)
       for (int x=0; x<width; x++)
         dst[y][x] = src[y][x];
    }


  /**
   * Downsamples a chroma component. Currently only 2h1v and 2h2v ratios are
   * supported.
   */
  public static void downsample( FrameInfo jpeg, int index, int width, int height,
                                 short src[][], short dst[][] )
    {
      // Both of these are integer divisions. A factor of 0 throws, and a ratio that does not
      // divide evenly truncates and may match no case below.
      int vratio = jpeg.maxVerticalSampling / jpeg.components[index].verticalSampling;
      int hratio = jpeg.maxHorizontalSampling / jpeg.components[index].horizontalSampling;

      // Any ratio pair other than the three listed ends the JVM.
      if (hratio == 1 && vratio == 1)
         copy( width, height, src, dst );
      else if (vratio == 2 && hratio == 2)
         downsampleH2V2( width, height, src, dst );
      else if (vratio == 1 && hratio == 2)
         downsampleH2V1( width, height, src, dst );
      else
        {
          System.out.println("Down sample ratio not supported.");
          System.exit( -1 );
        }
    }


  /**
   * Pads the image edges out to the padded width and height.
   */
  public static void padEdges( FrameInfo jpeg, int width, int height, int paddedWidth, int paddedHeight, short dst[][][] )
    {
      // Width is padded before height, so the bottom row copied below already carries its padded
      // columns. width must be at least 1.
      if (width < paddedWidth)  // pad width
        {
          int padCount = paddedWidth - width;
          for (short cnum=0; cnum < jpeg.componentCount; cnum++)
            for (int y=0; y<height; y++)
              {
                short filler = dst[cnum][y][width-1];  // use right hand col as filler
                // This fills columns width to paddedWidth-1 with the last real sample.
                for (int i=padCount; i > 0; i--)
                  dst[cnum][y][paddedWidth - i] = filler;
              }
        }

      if (height < paddedHeight)  // pad height
        {
          for (short cnum=0; cnum < jpeg.componentCount; cnum++)
            for (int y=height; y<paddedHeight; y++)
              for (int x=0; x<paddedWidth; x++)
                dst[cnum][y][x] = dst[cnum][height - 1][x]; // use bottom line as filler
        }
    }
}
