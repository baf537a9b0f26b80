package com.cylelia.jimi;

import java.io.InputStream;

/**
 * The reader of the types that the AWT toolkit decodes. JimiReader hands the
 * source of such a type to the toolkit instead of decoding it here, so this
 * reader only keeps its target and gives the options and feature flags of a
 * single image reader.
 */
public class DirectImageReader extends ImageDecoder
{
	private JimiImage image;

	public void
	initDecoder(InputStream in, JimiImage target)
	throws JimiException
	{
		image = target;
	}

	/**
	 * The toolkit reads the pixels, so there is nothing to decode here.
	 */
	public boolean
	readNextFrame()
	throws JimiException
	{
		return false;
	}

	public void
	release()
	throws JimiException
	{
	}

	public void
	setTarget(JimiImage target)
	{
		image = target;
	}

	public JimiImage
	getDecodedImage()
	{
		return image;
	}

	public int
	getReaderStatus()
	{
		return 0;
	}

} // class DirectImageReader
