package com.cylelia.jimi.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * LZW decoder that reads variable-width codes from an input stream.
 */
public final class LzwDecoder {

    protected BitReader bitReader;
    protected int initialCodeSize;	// LZW initial codeSize
    protected int codeSize;	// current code bit size
    protected int maxCode;	// code value that when reached, indicates that the codeSize should be increased
    protected boolean earlyChange; 	// should the codeTable size be increased before the bitSize actually changes
    protected LzwCodeTable table;

	private int clearCode, endCode;

	protected int bufferedBits;
    protected int prevCode;
    protected byte prevByte;

    // variables used for residue decoding
    protected int pendingCode;
    protected int pendingLength;
    protected int pendingPrev;
    protected boolean hasPending;

    /**
     * @param newInput stream to read the codes from
     * @param initialCodeSize initial code bit-size
     * @param earlyChange should table growth start one position earlier than normal
     */
    public LzwDecoder(InputStream newInput, int  initialCodeSize, boolean earlyChange)
    {
        this.initialCodeSize = initialCodeSize;
        this.earlyChange = earlyChange;

		clearCode = 1<<initialCodeSize;
		endCode = (1<<initialCodeSize)+1;

		table = new LzwCodeTable(initialCodeSize);

        bitReader = new BitReader(newInput, !this.earlyChange); 

        table.nextCode = (1<<table.codeBits)+2;
        bufferedBits = 0;
        codeSize = initialCodeSize;
        increaseCodeSize();	// initializes maxCode based on codeSize

        resetCodeSize();
        resetAll();
    }

    public void setInput(InputStream newInput)
    {
        bitReader = new BitReader(newInput, !earlyChange); 

        table.nextCode = (1<<table.codeBits)+2;
        bufferedBits = 0;
        codeSize = initialCodeSize;
        increaseCodeSize();	// initializes maxCode based on codeSize

        resetCodeSize();
    }

    public int readRow(byte out[]) throws IOException
	{
		byte newByte;
		int spaceRet;
		int newCode;
		int success_;
        int outLen = 0;

		success_ = flushPending(out);	// success_ = number of bytes returned

        if( hasPending )	// can't return any more bytes if there are pending ones
            return out.length;
        
        outLen += success_;
        while(outLen < out.length)
		{
			newCode = readCode();

			if(newCode == endCode)
				break;

			if(newCode == clearCode)
			{
				resetAll();
                newCode = readCode();

                if(newCode == endCode) break;	// EOI after CC

                if(newCode < 0 || newCode >= table.nextCode)
                    throw new IOException("Invalid LZW code: " + newCode);

				out[outLen++] = (byte)newCode;
				prevCode = newCode;
				prevByte = (byte)newCode;
			}
            else
            {
                if(newCode < 0 || newCode > table.nextCode || newCode >= table.entryCapacity)
                    throw new IOException("Invalid LZW code: " + newCode);

                if(newCode >= table.nextCode)	// if the code is not in the table
                {
					newByte = prevByte;	// the new entry is the previous string plus its first byte
					success_ = table.addEntry(prevCode, newByte);
                    spaceRet = copyString(out,outLen,success_,0);
					prevCode = newCode;
					prevByte = out[outLen];
                    if(success_ == maxCode) increaseCodeSize();
                    if( spaceRet < 0 )
                        return out.length;
                    outLen += spaceRet;
                }
				else
				{
					spaceRet = copyString(out,outLen,newCode,0);
					success_ = prevCode >= 0 && table.nextCode < table.entryCapacity ? table.addEntry(prevCode, out[outLen]) : -1;
					prevCode = newCode;
					prevByte = out[outLen];
                    if(success_ == maxCode) increaseCodeSize();
                    if( spaceRet < 0 )
                        return out.length;
                    outLen += spaceRet;
				}
            }
		}// end while there's still room in the output buffer
		
		return outLen;
	}

	protected int copyString(byte ret[], int offset, int lzwCode)
	{
		return copyString(ret, offset, lzwCode, 0);
	}

    protected int copyString(byte ret[], int offset, int lzwCode, int startOffset)
	{
		int len;
        len = table.copyEntry(ret, offset, lzwCode, startOffset);

		if(len < 0) 
		{
            pendingCode = lzwCode;
			pendingPrev = prevCode;
			hasPending	= true;
            pendingLength = -len;
        }
		else
			hasPending = false;
		
		return len;
	}

	// empty the residue buffer
	protected int flushPending(byte ret[])
	{
		if( !hasPending )
			return 0;	// nothing pending to copy

		return copyString(ret, 0, pendingCode, pendingLength);
	}

    /** returns the next key from the InputStream */
	protected int readCode() throws IOException
	{
		return bitReader.readBits();
	}

	protected void resetAll()
	{
        prevCode = -1;	// no code read yet, so the first one adds no entry
        table.nextCode = (1<<table.codeBits) + 2;
        bufferedBits = 0;
        codeSize = initialCodeSize;
        increaseCodeSize();	// initializes maxCode based on codeSize
    }


	protected void resetCodeSize()
	{
        bufferedBits = 0;
        codeSize = initialCodeSize;
        increaseCodeSize();	// initializes maxCode based on codeSize
    }

    // increases the code size by one bit unless it is already 12
    protected void increaseCodeSize()
	{

		if (codeSize == 12)
			return;

        codeSize++;
        maxCode = (1<<codeSize)-1;
        if(earlyChange) --maxCode; 

		bitReader.setCodeSize(codeSize);
	}

	public void finishDecoding() throws IOException
	{
        if(!earlyChange) bitReader.flush();
	}
}
