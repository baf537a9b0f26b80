package com.cylelia.jimi;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * The ImageConsumer that ImageBuilder reads producers with. Given a target, it copies the pixels
 * into the target's prepared storage; without one, it only learns the size and colour model and
 * puts them into a new empty image.
 *
 * Pixels keep their colour model when it is a palette of up to 256 entries or the RGB default;
 * anything else, or a mix of models, is stored as RGB default ints.
 */
class ImageGrabber implements ImageConsumer
{
	ImageProducer producer;
	JimiImage target;
	boolean forceRgb;

	JimiImage image;
	ColorModel pixelModel;
	int width = -1;
	int height = -1;
	int status;
	boolean started;
	boolean done;

	ImageGrabber(ImageProducer producer, JimiImage target, boolean forceRgb)
	{
		this.producer = producer;
		this.target = target;
		this.forceRgb = forceRgb;
		image = target;
	}

	ImageGrabber(ImageProducer producer, boolean forceRgb)
	{
		this(producer, null, forceRgb);
	}

	boolean grabPixels() throws InterruptedException
	{
		return grabPixels(0L);
	}

	/**
	 * Starts the producer and waits until it has finished, or ms milliseconds when ms is not 0.
	 * @return true when the image arrived
	 */
	boolean grabPixels(long ms) throws InterruptedException
	{
		boolean start;
		synchronized (this)
		{
			start = !started;
			started = true;
		}
		// outside the lock: a producer may deliver from its own thread while holding its own lock
		if (start)
			producer.startProduction(this);

		long end = System.currentTimeMillis() + ms;
		synchronized (this)
		{
			while (!done)
			{
				long timeToWait = 0;
				if (ms != 0)
				{
					timeToWait = end - System.currentTimeMillis();
					if (timeToWait <= 0)
						break;
				}
				wait(timeToWait);
			}
			return (status & (ImageObserver.ALLBITS | ImageObserver.FRAMEBITS)) != 0;
		}
	}

	synchronized int getStatus()
	{
		return status;
	}

	synchronized JimiImage getJimiImage()
	{
		return image;
	}

	public synchronized void setDimensions(int w, int h)
	{
		width = w;
		height = h;
		status |= ImageObserver.WIDTH | ImageObserver.HEIGHT;
	}

	public void setProperties(Hashtable props)
	{
	}

	/**
	 * Only a hint: the model that counts is the one the pixels come with.
	 */
	public void setColorModel(ColorModel model)
	{
	}

	public void setHints(int hints)
	{
	}

	/**
	 * Widened to ints, to be stored as ints are; palette indexes go back to bytes.
	 */
	public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scan)
	{
		int[] values = new int[w * h];
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++)
				values[row * w + col] = pixels[off + row * scan + col] & 0xff;
		setPixels(x, y, w, h, model, values, 0, w);
	}

	public synchronized void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scan)
	{
		if (done)
			return;
		noteModel(model);
		if (target == null)
			return;
		try
		{
			boolean raw = !forceRgb && model.equals(target.getColorModel());
			if (raw && !(model instanceof IndexColorModel))
				target.setRegionInts(x, y, w, h, pixels, off, scan);
			else if (raw)
			{
				// palette indexes in ints go to the byte store as bytes
				byte[] indexes = new byte[w * h];
				for (int row = 0; row < h; row++)
					for (int col = 0; col < w; col++)
						indexes[row * w + col] = (byte)pixels[off + row * scan + col];
				target.setRegion(0, x, y, w, h, indexes, 0, w);
			}
			else
			{
				int[] argb = new int[w * h];
				for (int row = 0; row < h; row++)
					for (int col = 0; col < w; col++)
						argb[row * w + col] = model.getRGB(pixels[off + row * scan + col]);
				target.setRegionInts(x, y, w, h, argb, 0, w);
			}
			status |= ImageObserver.SOMEBITS;
		}
		catch (JimiException e)
		{
			imageComplete(IMAGEERROR);
		}
	}

	public synchronized void imageComplete(int how)
	{
		if (done)
			return;
		switch (how)
		{
			case STATICIMAGEDONE:
				status |= ImageObserver.ALLBITS;
				break;
			case SINGLEFRAMEDONE:
				status |= ImageObserver.FRAMEBITS;
				break;
			case IMAGEABORTED:
				status |= ImageObserver.ABORT;
				break;
			default:
				status |= ImageObserver.ERROR | ImageObserver.ABORT;
				break;
		}
		done = true;
		producer.removeConsumer(this);

		if ((status & ImageObserver.ABORT) == 0)
		{
			if (target != null)
				target.markLoaded();
			else
			{
				ImageBuilder empty = new ImageBuilder(null);
				empty.setDimensions(width, height);
				empty.setColorModel((forceRgb || pixelModel == null) ? ColorModel.getRGBdefault() : pixelModel);
				image = empty;
			}
		}
		notifyAll();
	}

	/**
	 * Keeps the first model the pixels come with, if it can be stored as it is; falls back to the
	 * RGB default for any other model, or when the models differ.
	 */
	void noteModel(ColorModel model)
	{
		ColorModel rgb = ColorModel.getRGBdefault();
		boolean keep = (model instanceof IndexColorModel && ((IndexColorModel)model).getMapSize() <= 256)
			|| rgb.equals(model);
		ColorModel kept = keep ? model : rgb;
		if (pixelModel == null)
			pixelModel = kept;
		else if (!pixelModel.equals(kept))
			pixelModel = rgb;
	}
}
