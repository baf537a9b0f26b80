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
	decode(InputStream in, JimiImage toJImage)
	throws JimiException;


	public abstract boolean
	readNextFrame()
	throws
		JimiException;


	public void
	resetState()
	throws JimiException
	{
	}


	public abstract void
	readHeader()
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
	 * getStartFrame()
	 *
	 * @return the starting frame index
	 *
	 */
	public int
	getStartFrame()
	{
		// Frames are indexed from 0 here, while getNumFrames counts them from 1.
		return 0;
	}


	public abstract JimiImage
	getDecodedImage();


	public abstract int
	getFrameDelay();


	public ImageOptions getOptions()
	{
		return ImageOptions.DEFAULT;
	}

} // class ImageDecoder
