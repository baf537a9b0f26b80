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
	initDecoder(InputStream in, JimiImage target)
	throws JimiException;


	public boolean
	readNextFrame()
	throws JimiException;


	public void
	skipNextImage()
	throws JimiException;


	public void
	release()
	throws JimiException;


	public void
	setTarget(JimiImage image);


	public int
	getNumFrames();


	/**
	 * Bit 1 set: the reader can give several images.
	 */
	public int
	getFeatureFlags();


	public JimiImage
	getDecodedImage();


	/**
	 * Bit 8 set: another image follows.
	 */
	public int
	getReaderStatus();


	public ImageOptions
	getOptions();

} // interface ImageReader
