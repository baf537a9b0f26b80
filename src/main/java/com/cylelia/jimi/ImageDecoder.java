package com.cylelia.jimi;

import com.cylelia.util.CodecBase;

import java.io.InputStream;

/**
 * ImageDecoder
 *
 * Base class for decoders reading images from an InputStream.
 *
 */
public abstract class ImageDecoder extends CodecBase implements ImageReader
{
	public abstract void
	initDecoder(InputStream in, JimiImage target)
	throws JimiException;


	public abstract boolean
	readNextFrame()
	throws
		JimiException;


	public void
	skipNextImage()
	throws JimiException
	{
	}


	public abstract void
	release()
	throws JimiException;


	public void
	setTarget(JimiImage image)
	{
	}


	/**
	 *
	 * getNumFrames()
	 *
	 * @return How many frames this decoder is advertising or
	 * delivering, starting from 1.
	 *
	 */
	public int
	getNumFrames()
	{
		// A single frame unless a subclass overrides this.
		return 1;
	}


	/**
	 *
	 * getFeatureFlags()
	 *
	 * @return the feature flags; bit 1 set: the decoder can give several images
	 *
	 */
	public int
	getFeatureFlags()
	{
		// No flags unless a subclass overrides this.
		return 0;
	}


	public abstract JimiImage
	getDecodedImage();


	public abstract int
	getReaderStatus();


	public ImageOptions getOptions()
	{
		return ImageOptions.DEFAULT;
	}

} // class ImageDecoder
