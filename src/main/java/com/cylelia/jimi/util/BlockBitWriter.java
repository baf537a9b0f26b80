package com.cylelia.jimi.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bits to a stream in blocks of up to 255 bytes, optionally prefixing
 * each block with its length
 */
public class BlockBitWriter
{

	OutputStream out;
	byte block[];
	int blockLength;
	int bitsLeft;
	boolean lengthPrefixed = false;

	public BlockBitWriter(OutputStream output, boolean lengthPrepended)
	{
		this.out = output;
		lengthPrefixed = lengthPrepended;
		block = new byte[256];
		blockLength = 0;
		bitsLeft = 8;
	}

	/** flushes any remaining bits as a block and appends the prefixes
	 */
	public void flushBlock() throws IOException
	{
		int validBytes = blockLength+(bitsLeft==8 ? 0:1);
		if(validBytes > 0)
		{
			if(lengthPrefixed) out.write(validBytes);
			out.write(block, 0, validBytes);
			block[0] = 0;
			blockLength = 0;
			bitsLeft = 8;
		}
	}

	/**
	 * writes the lowest numBits bits of data to the block
	 */
	
	public void writeBits(int data, int numBits) throws IOException
    {
        int bitsMask;

        int bitsWritten = 0;	// count of bits written

        do
		{
            if((blockLength == 254 && bitsLeft == 0) || blockLength > 254)
			{
				if(lengthPrefixed) out.write(255);
                out.write(block, 0, 255);
				block[0] = 0;
				blockLength = 0;
				bitsLeft = 8;
			}

            if(numBits <= bitsLeft)	// we can fulfill the request, with 0 or more still left
			{
				if(lengthPrefixed)
				{
	                bitsMask = ((1<<numBits)-1);
	                block[blockLength] |= (bitsMask & data)<<(8-bitsLeft);
					bitsWritten += numBits;
					bitsLeft -= numBits;
					numBits = 0;
				}
				else
				{
                    bitsMask = ((1<<numBits)-1);
                    block[blockLength] |= (bitsMask & data)<<(bitsLeft-numBits);
					bitsWritten += numBits;
					bitsLeft -= numBits;
					numBits = 0;
				}
			}
            else	// numBits > bitsLeft, we have to cross byte boundaries to meet the request
			{
				if(lengthPrefixed)
				{
					bitsMask = ((1<<bitsLeft)-1);
                    block[blockLength] |= (bitsMask & data)<<(8-bitsLeft);
                    data = data >> bitsLeft;
                    bitsWritten += bitsLeft;
                    numBits -= bitsLeft;
					block[++blockLength] = 0;	// in java this is not already zero
					bitsLeft = 8;
				}
				else
				{
                    bitsMask = data>>>(numBits-bitsLeft);

					bitsMask &= ((1<<bitsLeft)-1);
					block[blockLength] |= bitsMask;
                    numBits	-= bitsLeft;
					bitsWritten += bitsLeft;
					block[++blockLength]	= 0;
					bitsLeft = 8;
				}
			}	// end cases for writing into one byte only & bridging bytes

		} while(numBits != 0);
    }

}
