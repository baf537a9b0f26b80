package com.cylelia.jimi;

/**
 *  <p>Scales the quantisation tables to fit the desired quality.</p>
 *
 *  <p>When an instance of this class is constructed, the scale factor for the
 *  quantisation tables is calculated from the given quality factor.  The scaled
 *  tables can then be retrieved via the appropriate methods.</p>
 */
public final class QuantTables
{

    /**
      *  This array contains the number of the dc luminance Huffman codes of each
      * length.
      */
    public final static short[] dcLumaBits =
      { 0, 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };


    /**
     *  This array contains the dc luminance Huffman code values.
     */
    public final static short[] dcLumaValues =
      { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };


    /**
     *  This array contains the number of the dc chrominance Huffman codes of each
     * length.
     */
    public final static short[] dcChromaBits =
      { 0, 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 };


    /**
     *  This array contains the dc chrominance Huffman code values.
     */
    public final static short[] dcChromaValues =
      { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };


    /**
      *  This array contains the number of the ac luminance Huffman codes of each
      * length.
      */
    public final static short[] acLumaBits =
      { 0, 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d };


    /**
      *  This array contains the ac luminance Huffman code values.
      */
    public final static short[] acLumaValues =
      { 0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12,
        0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
        0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08,
        0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
        0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16,
        0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
        0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39,
        0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
        0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59,
        0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
        0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79,
        0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
        0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98,
        0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
        0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6,
        0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
        0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4,
        0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
        0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea,
        0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
      };


    /**
      *  This array contains the number of the ac chrominance Huffman codes of each
      * length.
      */
    public final static short[] acChromaBits =
      { 0, 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77 };


    /**
      *  This array contains the ac chrominance Huffman code values.
      */
    public final static short[] acChromaValues =
      { 0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21,
        0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
        0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91,
        0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
        0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34,
        0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
        0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38,
        0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
        0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58,
        0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
        0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78,
        0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
        0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96,
        0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
        0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4,
        0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
        0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2,
        0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
        0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9,
        0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
        0xf9, 0xfa
      };


      /*
       *  Luminance default quantization table.
       */
     public final static short[] lumaQuant =
        { 16, 11, 12, 14, 12, 10, 16, 14,
          13, 14, 18, 17, 16, 19, 24, 40,
          26, 24, 22, 22, 24, 49, 35, 37,
          29, 40, 58, 51, 61, 60, 57, 51,
          56, 55, 64, 72, 92, 78, 64, 68,
          87, 69, 55, 56, 80, 109, 81, 87,
          95, 98, 103, 104, 103, 62, 77, 113,
          121, 112, 100, 120, 92, 101, 103, 99
        };


    /**
     *  Chrominance default quantisation table.
     */
    public final static short[] chromaQuant =
      { 17, 18, 18, 24, 21, 24, 47, 26,
        26, 47, 99, 66, 56, 66, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99
      };

   /**
    *  An internal value which is used to scale the quantisation
    *  tables based on the supplied quality factor.
    */
   int scaleFactor;


   /** Indicates if this is baseline Jpeg. */
   boolean baseline;


   /**
     * Creates an instance using the default baseline Jpeg quality which is 75.
     */
   QuantTables()
     {
       // Quality 75 gives a scale factor of 200 - 2*75 = 50, which roughly halves every table
       // entry. For example, the first luminance entry becomes (16*50 + 50)/100 = 8.
       this( 75, true );
     }


   /**
    * Initialises the quantisation tables based on the quality setting which must
    * be in the range 0 - 100. 0 means poor quality, high compression. 100 means
    * the best quality and poor compression.
    */
   QuantTables( int quality )
     {
       this( quality, true );
     }


   /**
    * Initialises the quantisation tables based on the quality setting
    * which must be in the range 0 - 100. 0 means poor quality, high compression.
    * 100 means the best quality and poor compression, while <code>baseline</code>
    * specifies if the Jpeg bit stream should also be baseline or not.
    */
   QuantTables( int quality, boolean baseline )
     {
       // Quality 0 passes this check, and scaleFromQuality then treats it as 1. Both settings give
       // a scale factor of 5000.
       if ( (quality < 0) || (quality > 100) )
         throw new IllegalArgumentException("Invalid jpg quality setting");
       // Non-baseline input is rejected here, so every instance that gets built has baseline true,
       // and scaleTable always caps entries at 255.
       if ( !baseline )
         throw new IllegalArgumentException("Jpeg quantisation only supports Baseline currently");

       // The scale is worked out once per instance. Each table request rescales the shared base
       // array into the caller's buffer, and the base arrays themselves are never modified.
       scaleFactor = scaleFromQuality( quality );
       this.baseline = baseline;
     }


   /**
    * Initialises the provided short[] with the scaled values of the luminance
    * quantisation table.  It is the caller's responsibility to ensure the passed
    * array is big enough to contain the table (i.e. at least 64 shorts).
    */
   public void lumaTable( short[] out )
     {
      // Only indices 0 to 63 of out are written. Anything past them is left as it was.
      scaleTable( scaleFactor, baseline, lumaQuant, out );
     }


   /**
    * Initialises the provided short[] with the scaled values of the chrominance
    * quantisation table.  It is the caller's responsibility to ensure the passed
    * array is big enough to contain the table (i.e. at least 64 shorts).
    */
   public void chromaTable( short[] out )
     {
      scaleTable( scaleFactor, baseline, chromaQuant, out );
     }


   /**
    * Scales the values of the provided baseline quantization table based on the
    * given scale factor, and populates the provided short[] with the results.
    * The scaled table is written to <code>out</code>, which must be large enough to
    * hold all the values (at least 64 shorts).
    */
   void scaleTable( int scale, boolean baseline, short[] base, short[] out )
     {
      // The loop runs from the last index down. An out array shorter than base therefore throws on
      // the very first store, before anything has been written.
      for ( int i = base.length; --i >= 0; )
        {
          // Adding 50 before dividing by 100 rounds to the nearest integer. With scale 50: 16*50 +
          // 50 = 850, and 850/100 = 8.
          int val = (base[i] * scale + 50)/100;

          // Quality 100 gives scale 0, so every product is 0. This clamp turns the whole table
          // into 1s, since a quantiser of zero is not allowed.
          if ( val <= 0 )
            val = 1;
          // This keeps the value inside the signed short range before the cast. With 16-bit
          // entries, the largest product is 121*5000 + 50 = 605050.
          if ( val > 32767 )
             val = 32767;

          // Baseline tables are written as one byte per entry, so entries must fit in 0 to 255. At
          // quality 1, 99*5000 gives 4950, which is capped to 255.
          if ( baseline )
            if ( val > 255 )
              val = 255;

          // The clamps above guarantee this narrowing cast never wraps.
          out[i] = (short)val;
        }
     }


   /**
    * Calculates the scale factor to use for the supplied quality setting.
    * @param quality The quality (between 0 and 100).
    */
   int scaleFromQuality( int quality )
     {
       // Check range and adjust if necessary to fit within the range.
       if ( quality <= 1 )
          quality = 1;
       // The constructor already rejects values above 100, so this clamp only matters for direct
       // calls. Below 50 the scale is 5000/quality (q=25 gives 200). From 50 up it is 200 -
       // 2*quality (q=50 gives 100, q=100 gives 0). Both formulas give 100 at q=50, so the curve
       // is continuous.
       if ( quality > 100 )
          quality = 100;

       // Calculate and return scale factor.
       return (quality < 50) ? (5000/quality) : (200 - quality*2);
     }
}
