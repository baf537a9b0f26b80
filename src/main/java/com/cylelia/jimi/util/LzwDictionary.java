package com.cylelia.jimi.util;

import java.io.PrintStream;

/**
 * LZW string dictionary backed by a hash table; the maximum code size is 12 bits.
 */
public class LzwDictionary
{
    private	static final int	MIN_BITS = 2;
    private	static final short	NO_CODE = -1;
	private	static final short	NO_PREFIX = -1;

	private	static final int	MAX_BITS	= 12;
    private	static final int	TABLE_SIZE = 1<<MAX_BITS; 
	private static final short	HASH_SIZE = 9973;	// hash table size
	private static final short	HASH_STEP = 2039;	// hash step

    byte	suffixes[]		= new byte[TABLE_SIZE];
    short	prefixes[]		= new short[TABLE_SIZE];
	short	hashTable[];
    short	entryCount;
	int stringLengths[]	= new int[TABLE_SIZE];	

	public LzwDictionary()
	{
		hashTable = new short[HASH_SIZE];
	}

    public int	addString(short prefix, byte suffix)
	{
        if(entryCount >= TABLE_SIZE)
            return 65535;

        short	index = (short)hash(prefix, suffix);

        while(hashTable[index] != NO_PREFIX)
		{
			index += HASH_STEP;
			index %= HASH_SIZE;
		}

        hashTable[index] = entryCount;
        suffixes[entryCount] = suffix;

		if(prefix == NO_PREFIX)
		{
            prefixes[entryCount] = NO_PREFIX;
            stringLengths[entryCount] = 1;
		}
		else
		{
			prefixes[entryCount] = prefix;
            stringLengths[entryCount] = stringLengths[prefix]+1;
		}
		
        return entryCount++;
	}

    public short findString(short prefix, byte suffix)
	{
		if(prefix == NO_CODE)
			return (short)(suffix&0xFF);

        int index = hash(prefix, suffix);

        short	code;
        while((code = hashTable[index]) != NO_PREFIX)
		{
			if(prefixes[code] == prefix && suffixes[code] == suffix)
				return code;

			index += HASH_STEP;
			index %= HASH_SIZE;
		}

		return NO_CODE;
	}

	public void reset(int codeSize)
	{
		int	initialCount; 

		entryCount	= 0;
			
        for(int i=0;i<HASH_SIZE;i++)
        		hashTable[i] = NO_PREFIX;

        initialCount = (1<<codeSize)+2; 
        for(int i=0;i<initialCount;i++)
          addString((short)NO_PREFIX,(byte)i);	// entries for individual chars and space for clear and end codes
	}

	public static int hash(short prefix, byte suffix)
	{
		int	idx;

		idx = (short)((suffix<<8)^prefix);
			
		idx &= 0xFFFF;
		idx %= HASH_SIZE;
		return idx;
	}

	public int copyString(byte outBuffer[], int startOffset, short newCode, int thisOffset)
	{
        int count;			// number of bytes to copy
        int skip;			// number of bytes to skip
        int total;			// number of bytes of the string from thisOffset on
        int space;
        int i;
        int end;			// end index of the copied bytes

		if(startOffset == -2 && thisOffset == 1) {
			thisOffset = 0;
		}

		if(newCode == NO_CODE)
			return 0;

		if(thisOffset == stringLengths[newCode])
			return 0;

		total = stringLengths[newCode]-thisOffset;

		space = outBuffer.length - startOffset;
		count = space > total ? total : space;
		skip = total - count;

        end = startOffset + count;
		for(i=end;i>startOffset && newCode != NO_PREFIX;newCode = prefixes[newCode])
		{
			if(--skip >= 0)
				continue;

			outBuffer[--i] = suffixes[newCode];
		}

		if(total > count)	// space needed for 2nd part of final code
			return -count;	// minus = not all of the code is returned

		return count;
	}

	public void dumpTable( PrintStream out )
	{
		for(int i=258;i<entryCount;i++)
		
			out.println(
				    new StringBuffer(" strNxt_[").append(i).append("] = ").append(prefixes[i])
				    .append(" strChr_ ").append(Integer.toHexString(suffixes[i]&0xFF))
                .append(" strLen_ ").append(Integer.toHexString(stringLengths[i])).toString());
	}
}
