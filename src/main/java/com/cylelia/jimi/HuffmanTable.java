package com.cylelia.jimi;

/**
 *  A JPEG Huffman table: the number of codes of each length and the values
 *  they code, as the DHT segment holds them.
 */
public class HuffmanTable
{
  /** Set once the table's DHT segment has been written. */
  boolean written;

  /** codeCounts[n] is the number of codes of length n, for n = 1 to 16. */
  short[] codeCounts;

  /** The values, in the order of their codes. */
  short[] values;

  /** Code and code length of each value, built by BlockWriter. */
  int[] codes;
  int[] codeLengths;

  HuffmanTable( short[] codeCounts, short[] values )
    {
      this.codeCounts = codeCounts;
      this.values = values;
    }
}
