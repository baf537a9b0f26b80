package com.cylelia.jimi;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Vector;

/**
 * The ImageProducer of one image of an ImageReader: the reader's current target image, decoded once
 * and then delivered to every consumer that asks.
 */
public class JimiImageProducer implements ImageProducer
{
	ImageReader reader;
	JimiImage image;
	Vector consumers = new Vector();
	boolean decoded;
	JimiException failure;

	public JimiImageProducer(ImageReader reader) throws JimiException
	{
		this.reader = reader;
		image = reader.getDecodedImage();
		if (image == null)
			throw new JimiException("reader has no image to produce");
	}

	/**
	 * Decodes the image, the first time only. A failure marks the image aborted, so that nothing
	 * waits for it, and is thrown again on every later call.
	 */
	public synchronized void startProducing() throws JimiException
	{
		if (!decoded)
		{
			decoded = true;
			try
			{
				reader.readNextFrame();
			}
			catch (JimiException e)
			{
				failure = e;
				image.setAborted(true);
			}
		}
		if (failure != null)
			throw new JimiException(failure.getMessage());
	}

	/**
	 * Makes sure decoding has run to its end, so the reader stands after this image. The image
	 * stays deliverable.
	 */
	public void stopProducing() throws JimiException
	{
		startProducing();
	}

	public JimiImage getJimiImage()
	{
		return image;
	}

	public synchronized void addConsumer(ImageConsumer ic)
	{
		if (!consumers.contains(ic))
			consumers.addElement(ic);
	}

	public synchronized boolean isConsumer(ImageConsumer ic)
	{
		return consumers.contains(ic);
	}

	public synchronized void removeConsumer(ImageConsumer ic)
	{
		consumers.removeElement(ic);
	}

	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
		deliver(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
		deliver(ic);
	}

	/**
	 * Decodes first if that has not happened. An image that failed is reported as an error at
	 * once, since ImageDelivery would wait for its size for ever.
	 */
	void deliver(ImageConsumer ic)
	{
		try
		{
			startProducing();
		}
		catch (JimiException e)
		{
		}
		if (image.isAborted())
			ic.imageComplete(ImageConsumer.IMAGEERROR);
		else
			new ImageDelivery(ic, image, this).run();
		removeConsumer(ic);
	}
}
