package com.cylelia.jimi;

/**
 *  Generic utility methods.
 */
public final class Util
{


  /**
   * Displays the supplied error message to the standard output then exits
   * the JVM.
   */
  static public void fail( String imsg )
    {
      System.out.println(imsg);
      System.exit(-1);
    }


  /**
   * Utility to round <code>value</code> up to the nearest multiple of <code>multiple</code>.
   */
  static public int roundUp( int value, int multiple )
    {
      // roundUp(13, 8) = 20 - 4 = 16, and roundUp(16, 8) = 23 - 7 = 16. multiple must be non-zero.
      value = value + (multiple-1);
      value = value - (value % multiple);
      return value;
    }
}
