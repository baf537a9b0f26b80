package com.cylelia.jimi;

/**
 * parameters for the png encoder, holding png's defaults.
 */
class PngEncoderParams implements PngConstants
{

/** deflate, the only png compression method. */
int getCompression()
{
	return COMPRESSION_DEFLATE;
}

/** filter method 0, adaptive filtering. */
byte getFilter()
{
	return FILTER_ADAPTIVE;
}

/** no interlacing. */
byte getInterlace()
{
	return INTERLACE_NONE;
}

/** null: let the image decide whether alpha is written. */
Boolean getAlpha()
{
	return null;
}

}
