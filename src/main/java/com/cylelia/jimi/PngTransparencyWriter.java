package com.cylelia.jimi;

import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * write transparency information for a png image.
 */
public class PngTransparencyWriter implements PngConstants
{

/** this array has one entry per palette index, with an alpha value for each entry. if null, no transparency information will be written. */
protected byte[] alphas;

/** the index of the last palette entry that is not opaque. */
protected int lastNonOpaqueIndex = NO_TRANSPARENCY;

/** reference to the crc stream for creating crcs for the transparency data. */
protected CrcStream crc;

/** marks that no palette entry is transparent. */
private static final int NO_TRANSPARENCY = -1;

/**
 * create the encoder.
 * @param interim image to encode.
 * @param crc CrcStream to use for generating crcs.
 * @param ps encoder parameters.
 * @exception JimiException thrown if the image is invalid somehow.
 */
public PngTransparencyWriter( JimiImage interim, CrcStream crc, PngEncoderParams ps ) throws JimiException
{
	// Kept before the early return, so the crc is set even when no alpha table is built.
	this.crc = crc;

	// if not using an indexed colour model, bail out now. if the image contains
	// transparency, a different color type must be used.
	if( ! ( interim.getColorModel() instanceof IndexColorModel ) )
		return;

	// get the alphas for each index.
	IndexColorModel icm = (IndexColorModel)interim.getColorModel();
	// One alpha byte per palette entry; getAlphas fills exactly getMapSize() entries.
	alphas = new byte[ icm.getMapSize() ];
	// After the loop below, lastNonOpaqueIndex is the highest index whose alpha is below 255 (read
	// unsigned via & 0xff), or stays -1 when every entry is opaque.
	icm.getAlphas( alphas );

	// remember the last entry that is not fully opaque.
	for ( int i=0; i<alphas.length; ++i)
		if( ( alphas[i] & 0xff ) != 0xff )
			lastNonOpaqueIndex = i;
}

/**
 * write transparency information to stream.
 * @param out output stream.
 */
public void writeTransparency( DataOutputStream out ) throws IOException
{
	// no transparency information to write.
	if( lastNonOpaqueIndex == NO_TRANSPARENCY ) return;

	// Trailing opaque entries are left out, and PNG readers treat missing entries as opaque. E.g.
	// alphas {255,0,255,255} give lastNonOpaqueIndex 1, so length is 2.
	int length = lastNonOpaqueIndex + 1;
	out.writeInt( length );

	// write chunk type and prepare for checksum.
	out.write( CHUNK_TRNS );
	// The CRC covers the chunk type and data but not the length, so it starts only after the
	// length is written.
	crc.reset();
	crc.update( CHUNK_TRNS );

	// write the data.
	for( int i=0; i<=lastNonOpaqueIndex; i++ )
	{
		out.write( alphas[i] );
		crc.update( alphas[i] );
	}

	out.writeInt( crc.getValue() );
}

}
