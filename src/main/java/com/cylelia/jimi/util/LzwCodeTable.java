package com.cylelia.jimi.util;

/**
 * class used to provide a table for the LZW code algorithm
 */
final class LzwCodeTable {
    private final static int NO_PREFIX  = -1;
    private final static int MAX_ENTRIES = 4096;

    protected byte entries[][];
    protected int nextCode;
    protected int codeBits;
    protected int entryCapacity;

    public LzwCodeTable(int numBits)
    {
    	this(numBits, MAX_ENTRIES);
    }

    public LzwCodeTable(int numBits, int maxEntries)
    {
    	this.entryCapacity = maxEntries;
    	this.codeBits = numBits;	// initCodeBits
    	initTable();
    }

	protected void initTable()
	{
		entries = new byte[entryCapacity][];
        int capSize = (1<<this.codeBits)+2;
        for(int i=0;i<capSize;i++)
			addEntry(NO_PREFIX,(byte)i);
	}

    public void resetNextCode()
    {
        this.nextCode = (1<<this.codeBits)+2;	// clearCode + 2;
    }

    public int addEntry(int prefixCode, byte lastByte)
    {
        if( prefixCode == NO_PREFIX )
            entries[nextCode] = new byte[] {lastByte};
        else
        {
            // the new entry is the prefix's string followed by lastByte
            int len = entries[prefixCode].length+1;
            byte copy[] = new byte[len];

            System.arraycopy(entries[prefixCode], 0, copy, 0, len-1); 
            copy[len-1] = lastByte;
            entries[nextCode] = copy;
        }

        return nextCode++;	// return the code used
    }

	/**
	 * Copy a string from an LZW table entry into our destination buffer.
	 *
	 * Parameters :	dest		- the destination buffer to copy the string to
	 *				startOffset	- the index in the destination buffer from which the string will be written
	 *				index		- the code of the LZW table entry to get the string from
	 *				thisOffset	- the index in the table entry from which copying starts
	 *
	 * Returns :		the number of bytes copied to the destination, or, if the rest of the entry
	 *				did not fit, the negative of the index in the entry at which copying has to resume
	 */
    public int copyEntry(byte dest[],int startOffset, int index, int thisOffset)
	{
        int len = entries[index].length-thisOffset;
        int space = dest.length-startOffset;

        if(space > len) space = len;
        System.arraycopy(entries[index], thisOffset, dest, startOffset, space);

        if(len > space)
            return -(space+thisOffset);

        return space;
	}

    public final boolean isValidCode(int code)
    {
        if(code >= nextCode)	return false;
        return true;
    }

}
