/*
 * Base encoder that turns an Image, ImageProducer or JimiImage into a JimiImage. It passes that
 * image either to encode() with the stream given by setOutput or, when no stream was set, to
 * writeFrame, which does nothing here. A JimiImageProducer yields its own JimiImage directly; any
 * other producer is rebuilt through ImageBuilder with the factory from setFactory. outStreamLoaded
 * is cleared after every write, so each stream-bound write needs its own setOutput call.
 */
package com.cylelia.jimi;

import com.cylelia.util.CodecBase;

import java.awt.Image;
import java.awt.image.ImageProducer;
import java.io.OutputStream;

/**
 * ImageEncoder
 *
 * Base class for encoders writing images to an OutputStream.
 *
 */
public
abstract class ImageEncoder
		extends CodecBase
	    implements ImageWriter
{
	private JimiImage  jimiImage;

	private OutputStream   outStream;
	ImageDataFactory factory;
	private ImageProducer prod;
	boolean outStreamLoaded;


		public void
	setFactory(ImageDataFactory f)
	{
		factory = f;
	}


		public void
    setOutput(OutputStream out)
	throws JimiException
	{
		outStream = out;
		outStreamLoaded = true;
    }


		public void
	writeImage(Image image)
	throws JimiException
	{
		ImageProducer prod = image.getSource();
		writeImage(prod);
    }


	/**
	 *
	 * writeImage(ImageProducer)
	 *
	 * Encodes to the output set by setOutput(), or otherwise
	 * hands the image to writeFrame().
	 *
	 */
		public void
	writeImage(ImageProducer prod)
	throws JimiException
	{
		// Uses the producer's existing JimiImage rather than copying pixels through ImageBuilder;
		// the nested writeImage(JimiImage) clears outStreamLoaded itself, so returning early skips
		// nothing.
		if (prod instanceof JimiImageProducer)
		{
			JimiImageProducer jip = (JimiImageProducer)prod;

			jip.startProducing();
			JimiImage im = jip.getJimiImage();

			im.startDelivery();

			writeImage(im);

			return;
		}

		if (outStreamLoaded)
		{
			encode(outStream, loadImage(prod));
		}
		else writeFrame(loadImage(prod));
		outStreamLoaded = false;
    }


		public void
	writeImage(JimiImage image)
	throws
		JimiException
	{
		if (outStreamLoaded)
		{
			jimiImage = image;
			encode(outStream, image);
		}
		else writeFrame(image);
		outStreamLoaded = false;
    }


		public void
	writeFrame(JimiImage image)
	throws JimiException
	{
	}


	protected abstract void
	encode(OutputStream out, JimiImage image)
	throws JimiException;


		public void
	reset()
	throws JimiException
	{
		jimiImage = null;
		outStream = null;
	}


		public abstract boolean
	driveEncoder()
	throws JimiException;


		public int
	getFeatureFlags()
	{
		return(0);
	}


	public abstract int getEncoderStatus();


	public void
	setNumberOfImages(int count)
	{
	}


	//////
	////// load functions
	//////


	/**
	 * loadImage(ImageProducer producer)
	 *
	 * Builds a JimiImage from the producer using the factory.
	 *
	 */
	protected JimiImage
	loadImage(ImageProducer producer)
	throws JimiException
	{
		ImageBuilder imageBuilder = new ImageBuilder(factory);
		this.jimiImage = imageBuilder.createPreparedFromProducer(producer);
		this.prod = producer;
		return(jimiImage);
	}


	protected JimiImage
	getJimiImage()
	throws JimiException
	{
		if (jimiImage == null)
		{
			throw new JimiException("JimiImage null");
		}
			// Reattaches the producer remembered by the last loadImage, if any, to the stored
			// image before returning it.
			if (prod != null)
			{
				jimiImage.setProducer(prod);
			}

		return jimiImage;
	}


	public ImageOptions getOptions()
	{
		return ImageOptions.DEFAULT;
	}

} // class ImageEncoder
