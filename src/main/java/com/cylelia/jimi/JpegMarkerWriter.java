package com.cylelia.jimi;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 *  JPEG marker writer.  <p>This class is responsible for writing out the
 *  Jpeg marker segments of a Jpeg file.</p>
 */
public class JpegMarkerWriter
{
  /**
   * Lower sample factor value.
   */
  static final short SAMPLE_FACTOR_LOW = 4;

  /**
   * Block size.
   */
  static final short BLOCK_SIZE = 8;

  /**
   * Higher sample factor value.
   */
  static final short SAMPLE_FACTOR_HIGH = 4;


  /**
   * Marker values.
   */
  public final static byte SOF0 = (byte)0xc0;  // Start of Frame - Baseline Sequential
  public final static byte SOF1 = (byte)0xc1;  // Start of Frame - Extended Sequential
  public final static byte SOF2 = (byte)0xc2;
  public final static byte SOF3 = (byte)0xc3;
  public final static byte SOF5 = (byte)0xc5;
  public final static byte SOF6 = (byte)0xc6;
  public final static byte SOF7 = (byte)0xc7;
  public final static byte JPG  = (byte)0xc8;
  public final static byte SOF9 = (byte)0xc9;
  public final static byte SOF10 = (byte)0xca;
  public final static byte SOF11 = (byte)0xcb;
  public final static byte SOF13 = (byte)0xcd;
  public final static byte SOF14 = (byte)0xce;
  public final static byte SOF15 = (byte)0xcf;
  public final static byte DHT  = (byte)0xc4;  // Huffman Tables
  public final static byte DAC  = (byte)0xcc;  // Arithmetic Coding Conditioning

  public final static byte RST0 = (byte)0xd0;  // Restart Markers
  public final static byte RST1 = (byte)0xd1;
  public final static byte RST2 = (byte)0xd2;
  public final static byte RST3 = (byte)0xd3;
  public final static byte RST4 = (byte)0xd4;
  public final static byte RST5 = (byte)0xd5;
  public final static byte RST6 = (byte)0xd6;
  public final static byte RST7 = (byte)0xd7;

  public final static byte SOI  = (byte)0xd8;  // Start of Image
  public final static byte EOI  = (byte)0xd9;  // End of Image
  public final static byte SOS  = (byte)0xda;  // Start of Scan
  public final static byte DQT  = (byte)0xdb;  // Quantitization table
  public final static byte DNL  = (byte)0xdc;  // Number of lines
  public final static byte DRI  = (byte)0xdd;  // Restart Interval
  public final static byte DHP  = (byte)0xde;  // Hierarchical Progression
  public final static byte EXP  = (byte)0xdf;  // Expand

  public final static byte APP0 = (byte)0xe0;  // JFIF/JFXX Header
  public final static byte APP15 = (byte)0xef;

  public final static byte JPG0 = (byte)0xf0;
  public final static byte JPG13 = (byte)0xfd;
  public final static byte COM  = (byte)0xfe;  // Comment

  public final static byte TEM  = (byte)0x01;

  public final static byte ZERO  = (byte)0x00;

  /**
   *  Writes a single byte.  Rethrows an IOException unchecked so we
   *  don't have to catch everywhere.
   */
  static void writeByte( FrameInfo jpeg, int val )
    {
      // The encoder catches the unchecked exception and reports the error.
      try
        { jpeg.output.writeByte( val ); }
      catch ( IOException e )
        {
          throw new UncheckedIOException( e );
        }
    }


  /**
   *  Writes len from array
   *
   */
  static void writeBytes( FrameInfo jpeg, byte[] buf, int len )
    {
      try
        {
          // len must not exceed buf.length. Only buf[0] to buf[len-1] are written.
          jpeg.output.write( buf, 0, len);
        } catch ( IOException e)
        {
          throw new UncheckedIOException( e );
        }
    }


  /**
   *  Writes out a marker (0xFF followed by the marker code).
   */
  static void writeMarker( FrameInfo jpeg, byte typemarker )
    {
       writeByte( jpeg, 0xff );
       writeByte( jpeg, typemarker );
    }


  /**
   * writes 2 bytes (16 bits).
   */
  static void writeUnsignedShort( FrameInfo jpeg, int i )
    {
      // JPEG segment lengths are big-endian 16-bit values, so the high byte goes first.
      writeByte( jpeg, (i>>8)&0xFF );   // high byte first
      writeByte( jpeg, i&0xFF );        // low byte
    }


  /**
   *  Writes a quantisation table.
   */
  static void writeDqt( FrameInfo jpeg, int i )
    {
      writeByte( jpeg, 0xff );
      writeByte( jpeg, DQT );
      // This is the high byte of the segment length 67. That is 2 length bytes, plus 1
      // precision/id byte, plus 64 entries.
      writeByte( jpeg, ZERO );
      writeByte( jpeg, 67 );
      // The high nibble is precision, and 0 means 8-bit entries. The low nibble is the table id,
      // so i must be 0 to 3.
      writeByte( jpeg, i );
      // Each entry is emitted as a single byte, so every value in quantTables[i] must lie in 0 to 255.
      for ( int j = 0; j < 64; j++ )
        writeByte( jpeg, jpeg.quantTables[i][j] );
    }


  /**
   *   Writes a Huffman table.
   */
  static void writeDht( FrameInfo jpeg, int i, boolean ac )
    {
      HuffmanTable huffTbl;

      // Adding 16 sets the class nibble to 1 for AC tables, so AC table 1 becomes 0x11. Because i
      // is changed before the null check, the error message prints the adjusted number.
      if ( ac )
         { huffTbl = jpeg.acTables[i]; i += 16; }
      else
         { huffTbl = jpeg.dcTables[i]; }
      // A missing table ends the JVM instead of throwing.
      if (huffTbl == null)
         {
           String imsg = "Huffman table " + i + " was not defined";
           System.out.println(imsg);
           System.exit(-1);
         }
      // The written flag stops a table shared by several components from being written twice. It is set
      // only after the full segment has gone out.
      if ( huffTbl.written )
        return;  // already written

      writeByte( jpeg, 0xff );
      writeByte( jpeg, DHT );

      // The counts are read from codeCounts[1] to codeCounts[16], and codeCounts[0] is skipped. valueCount is the total
      // number of code values that follow the counts.
      int valueCount = 0;
      for ( int li = 1; li <= 16; li++ )
        valueCount += huffTbl.codeCounts[li];
      // A table with 12 code values gives a length of 2 + 1 + 16 + 12 = 31.
      int length = 2+1+16+valueCount;		// 2=length,1=table id,16=counts
      writeByte( jpeg, (length>>8)&0xFF );   // high byte first
      writeByte( jpeg, length&0xFF );        // low byte
      writeByte( jpeg, i );  // class+i

      for ( int li = 1; li <= 16; li++ )
        writeByte( jpeg, huffTbl.codeCounts[li] );
      for ( int li = 0; li < valueCount; li++ )
        writeByte( jpeg, huffTbl.values[li] );
      huffTbl.written = true;
    }


  /**
   * Writes Start of Frame.
   */
  static void writeSof( FrameInfo jpeg, byte code )
    {
      writeByte( jpeg, 0xff );
      writeByte( jpeg, code );

      //  ls
      int ls = jpeg.componentCount*3 +2+5+1;
      // The length is 2 length bytes, plus 1 precision, 2 height, 2 width and 1 count byte, plus 3
      // bytes per component. Three components give 17, and one gives 11.
      writeByte( jpeg, (ls>>8)&0xFF );   // high byte first
      writeByte( jpeg, ls&0xFF );        // low byte

      //  si (precision - 8 for 0..255)
      writeByte( jpeg, jpeg.precision );

      //  ns (scan height)
      int lns = jpeg.height;	 // scan height
      // The line count comes before the samples per line.
      writeByte( jpeg, (lns>>8)&0xFF );   // high byte first
      writeByte( jpeg, lns&0xFF );        // low byte

      lns = jpeg.width;	 // scan width
      writeByte( jpeg, (lns>>8)&0xFF );   // high byte first
      writeByte( jpeg, lns&0xFF );        // low byte

      //  componentCount (number components - 1 gray, 3 color)
      writeByte( jpeg, jpeg.componentCount );

      for ( int i = 0; i < jpeg.componentCount; i++ )
       {
         writeByte( jpeg, jpeg.components[i].componentId );   // id
         // horizontalSampling goes in the high nibble and verticalSampling in the low nibble. Each must be 0 to 15, or the sum
         // spills into the other field.
         writeByte( jpeg, (jpeg.components[i].horizontalSampling<<4)+jpeg.components[i].verticalSampling ); // sampling factors
         writeByte( jpeg, jpeg.components[i].quantTableIndex );        		// qt table #
       }
    }


  /**
   *  Writes Start of Scan
   */
  static void writeSos( FrameInfo jpeg )
    {
      //  marker tag
      writeByte( jpeg, 0xff );
      writeByte( jpeg, SOS );

      //  ls
      int ls = jpeg.scanComponentCount*2 +2+1+3;	//2=length, 1=scanComponentCount, 3=ss,se,ahal
      // The length is 6 plus 2 bytes per component, so three components give 12.
      writeByte( jpeg, (ls>>8)&0xFF );   // high byte first
      writeByte( jpeg, ls&0xFF );        // low byte

      //  scanComponentCount
      writeByte( jpeg, jpeg.scanComponentCount );

      for ( int i = 0; i < jpeg.scanComponentCount; i++ )
        {
          writeByte( jpeg, jpeg.scanComponents[i].componentId );              // id
          // The DC table id goes in the high nibble and the AC table id in the low nibble, each 0
          // to 15.
          writeByte( jpeg, (jpeg.scanComponents[i].dcTableIndex<<4)+jpeg.scanComponents[i].acTableIndex );  // DC,AC table #
        }
      //   ss,se,ahal
      writeByte( jpeg, 0);		// spectral selection start
      // A sequential scan covers coefficients 0 to 63 with no successive approximation.
      writeByte( jpeg, 63);	   	// spectral selection end
      writeByte( jpeg, 0 ); 	// ahl=0,al=0
    }


  /**
   * Writes out the Jpeg header for the supplied image, including the start of
   * image marker, the quantisation tables and the frame segment.
   */
  public static void writeHeader( FrameInfo jpeg )
    {
      // This array holds one flag per table id. Each quantTableIndex must be 0 to 3, or the marking loop
      // throws.
      short[] qt = new short[4];

      // write start of image marker
      writeByte( jpeg, 0xff );
      writeByte( jpeg, SOI );

      // Write our quantisation tables
      for ( int i = 0; i < 4; i++ )		// qt tables
        qt[i] = 0;
      // Marking instead of writing directly means a table shared by several components is emitted
      // only once.
      for ( int i = 0; i < jpeg.componentCount; i++ )
        qt[ jpeg.components[i].quantTableIndex ] = 1;
      // The tables are written in ascending id order, and always before the frame header.
      for ( int i = 0; i < 4; i++ )
        if (qt[i] != 0)
          writeDqt( jpeg, i );

      // Write our start of frame
      if ( 1 != 0 )         // write FF C0 baseline marker, else extended sequential
        writeSof( jpeg, SOF0 );
      else
        writeSof( jpeg, SOF1 );
    }


  /**
   * Writes out the Huffman tables used by the scan followed by the Jpeg scan
   * segment header.
   */
  public static void writeScanHeader( FrameInfo jpeg )
    {
      // All DHT segments have to come before the SOS they serve. Tables shared by several
      // components are skipped after their first write.
      for ( int i = 0; i < jpeg.scanComponentCount; i++ )
        {
          writeDht( jpeg, jpeg.scanComponents[i].dcTableIndex, false );
          writeDht( jpeg, jpeg.scanComponents[i].acTableIndex, true  );
        }
      writeSos( jpeg );
    }


  /**
   * Writes a chunk of raw data.
   */
  public static void writeRaw( FrameInfo jpeg, byte[] data, int length)
    {
      writeBytes( jpeg, data, length );
    }


  /**
   *  Writes out the Jpeg EOI (end of image) marker and flushes the OutputStream.
   */
  public static void writeEoi( FrameInfo jpeg )
    {
      writeByte( jpeg, 0xff );
      writeByte( jpeg, EOI );
      // A failed flush is rethrown unchecked too.
      try
        { jpeg.output.flush(); }
      catch (IOException e)
        { throw new UncheckedIOException( e ); }
    }
}
