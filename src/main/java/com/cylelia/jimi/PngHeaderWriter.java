package com.cylelia.jimi;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * the chunk, and needed data, for PNG IHDR header.
 * this class works out the IHDR values based on the input image.
 */
class PngHeaderWriter implements PngConstants
{

/** various values stored for the header. */
int width, height;
byte bitDepth;
byte colorType;
byte compression;
byte filter;
byte interlace;

/** reference to a crc stream for generating crcs. */
CrcStream crc;

/**
 * create the chunk.
 * @param interim image to encode.
 * @param crc a CrcStream to use for generating crcs.
 * @param ps encoder parameters.
 * @exception JimiException thrown if the chunk is invalid somehow.
 */
PngHeaderWriter( JimiImage interim, CrcStream crc, PngEncoderParams ps ) throws JimiException
{
	width = interim.getWidth();
	height = interim.getHeight();
	// Sets bitDepth and colorType, and may switch the image to report an RGB model.
	chooseColorType( interim, ps );
	compression = (byte)ps.getCompression();
	filter = ps.getFilter();
	interlace = ps.getInterlace();

	this.crc = crc;
}

/**
 * figure out color type for the image (and bit depth,
 * if applicable.)
 */
void chooseColorType( JimiImage interim, PngEncoderParams ps ) throws JimiException
{
	// take a look at the current colour model.
	ColorModel cm = interim.getColorModel();

	// haven't worked out what type of image it is yet.
	colorType = ERROR_NONE;

	if( cm instanceof DirectColorModel )
	{
		// is it a grey image?
		DirectColorModel dcm = (DirectColorModel)cm;
		int r = dcm.getRedMask(),
			g = dcm.getGreenMask(),
			b = dcm.getBlueMask();
		// Grayscale only when all three masks cover every pixel bit, e.g. 8-bit pixels give max
		// 255 and masks 0xff. For 32-bit pixels, 1<<32 is 1 in Java, so max is 0 and no nonzero
		// mask matches.
		int max = ( 1<<dcm.getPixelSize() )-1;

		if( ( max == r ) && ( max == g ) && ( max == b ) )
		{
			bitDepth = (byte)cm.getPixelSize();
			colorType = COLOR_GRAYSCALE;
		}
	}
	else
	if( cm instanceof IndexColorModel )
	{
		// easy, no options for how to do this.
		bitDepth = (byte)cm.getPixelSize();
		// The palette bit depth is the model's pixel size.
		colorType = COLOR_PALETTE;
	}

	// no known color model yet, so assume true color. must convert to
	// RGB colour space...
	if( colorType == ERROR_NONE )
	{
		// Any other model is written as 8-bit RGB or RGBA; from here on the image reports the RGB
		// default model.
		interim.setForceRgb( true );
		bitDepth = 8;

		// find out if there's meant to be any alpha.
		Boolean alpha = ps.getAlpha();

		// no specification. need to guess what's in here.
		if( alpha == null )
		{
			// translucent pixels keep the alpha channel.
			if( interim.getTransparencyState() == 1 )
				colorType = COLOR_RGBA;
			else
				colorType = COLOR_RGB;
		}
		else
		{
			// Boolean.FALSE selects RGB. Without a setting, translucent pixels keep alpha and
			// others drop it.
			if( alpha.equals( Boolean.TRUE ) )
				colorType = COLOR_RGBA;
			else
				colorType = COLOR_RGB;
		}
	}
}

/**
 * write the chunk.
 * @param out stream to write to.
 * @exception IOException thrown if there is a problem with the stream.
 */
void writeHeader( DataOutputStream out ) throws IOException
{
	// chunk header. length, with known type.
	out.writeInt( IHDR_LENGTH );
	out.write( CHUNK_IHDR );

	// chunk data.
	out.writeInt( width );
	out.writeInt( height );
	out.writeByte( bitDepth );
	out.writeByte( colorType );
	out.writeByte( compression );
	out.writeByte( filter );
	out.writeByte( interlace );

	// write the crc.
	crc.reset();
	// As in every chunk, the CRC covers type and data but not the length.
	crc.update(CHUNK_IHDR);
	crc.update(width);
	crc.update(height);
	crc.update(bitDepth);
	crc.update(colorType);
	crc.update(compression);
	crc.update(filter);
	crc.update(interlace);
	out.writeInt( crc.getValue() );
}

}
