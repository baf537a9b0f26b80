package com.cylelia.jimi;

import java.awt.Image;
import java.awt.image.ImageProducer;
import java.io.OutputStream;

/**
 * ImageWriter
 *
 * An encoder as JimiWriter drives it: ImageEncoder and its subclasses.
 *
 */
public interface ImageWriter
{
	public void
	setFactory(ImageDataFactory f);


	public void
	setOutput(OutputStream out)
	throws JimiException;


	public void
	writeImage(Image image)
	throws JimiException;


	public void
	writeImage(ImageProducer prod)
	throws JimiException;


	public void
	writeImage(JimiImage image)
	throws JimiException;


	public void
	writeFrame(JimiImage image)
	throws JimiException;


	public void
	reset()
	throws JimiException;


	/**
	 * Writes what is pending; JimiWriter then reads the status.
	 */
	public boolean
	driveEncoder()
	throws JimiException;


	/**
	 * Bit 1 set: the writer can take several images.
	 */
	public int
	getFeatureFlags();


	/**
	 * The status: bit 1 error, bit 2 finished, bit 4 ready for the next image.
	 */
	public int
	getEncoderStatus();


	public void
	setNumberOfImages(int count);


	public ImageOptions
	getOptions();

} // interface ImageWriter
