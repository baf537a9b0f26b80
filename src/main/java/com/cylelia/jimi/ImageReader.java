package com.cylelia.jimi;

import java.io.InputStream;

/**
 * ImageReader
 *
 * A decoder as JimiReader drives it: ImageDecoder and its subclasses.
 *
 */
public interface ImageReader
{
	public void
	decode(InputStream in, JimiImage toJImage)
	throws JimiException;


	public boolean
	readNextFrame()
	throws JimiException;


	public void
	resetState()
	throws JimiException;


	public void
	readHeader()
	throws JimiException;


	public void
	setTarget(JimiImage image);


	public int
	getNumFrames();


	/**
	 * Bit 1 set: the reader can give several images.
	 */
	public int
	getStartFrame();


	public JimiImage
	getDecodedImage();


	/**
	 * Bit 8 set: another image follows.
	 */
	public int
	getFrameDelay();


	public ImageOptions
	getOptions();

} // interface ImageReader
