package com.cylelia.jimi;

import java.util.zip.CRC32;

/**
 * the crc of a png chunk, fed with the bytes of its type and data.
 */
class CrcStream
{

/** the running crc. */
CRC32 crc = new CRC32();

/**
 * start a new chunk.
 */
void reset()
{
	crc.reset();
}

void update( byte[] bytes )
{
	crc.update( bytes, 0, bytes.length );
}

/**
 * one byte.
 */
void update( byte b )
{
	crc.update( b & 0xff );
}

/**
 * the four bytes of an int, high byte first, as png writes them.
 */
void update( int value )
{
	crc.update( ( value >> 24 ) & 0xff );
	crc.update( ( value >> 16 ) & 0xff );
	crc.update( ( value >> 8 ) & 0xff );
	crc.update( value & 0xff );
}

int getValue()
{
	return (int)crc.getValue();
}

}
