package com.cylelia.jimi;

import java.io.DataOutputStream;

/**
 *  The JPEG frame being written: its size, components, tables and output, and
 *  the bits of the entropy-coded data not yet written.
 */
public class FrameInfo
{
  /** Where the JPEG stream goes. */
  DataOutputStream output;

  /** Sample precision in bits; 8 for baseline. */
  int precision;

  /** Image height and width in pixels. */
  int height;
  int width;

  /** The components of the frame, and how many there are. */
  ComponentInfo[] components;
  int componentCount;

  /** The components of the scan, in scan order, and how many there are. */
  ComponentInfo[] scanComponents;
  int scanComponentCount;

  /** Quantisation tables in zig-zag order, by table id. */
  short[][] quantTables;

  /** Huffman tables by table id. */
  HuffmanTable[] dcTables;
  HuffmanTable[] acTables;

  /** Largest horizontal and vertical sampling factor of the components. */
  int maxHorizontalSampling;
  int maxVerticalSampling;

  /** Number of MCUs in a row of the image. */
  int mcusPerRow;

  /** Entropy-coded bits waiting for a whole byte, the oldest highest. */
  int bitBuffer;
  int bitCount;
}
