/*
 * As a Runnable, streams a JimiImage to one ImageConsumer. It blocks on waitForChange until the
 * color model and both dimensions are known, then sends dimensions, properties, color model and
 * hints. It then pushes rows top to bottom and ends with imageComplete; an interruption or a
 * JimiException ends the stream with IMAGEERROR instead.
 */
package com.cylelia.jimi;

import java.awt.image.ImageConsumer;

/**
 * Delivers the pixels of a JimiImage to an ImageConsumer, row by row.
 */
class ImageDelivery implements Runnable
{
	ImageConsumer consumer;
	JimiImage image;
	JimiImageProducer producer;

		ImageDelivery(ImageConsumer consumer, JimiImage image, JimiImageProducer producer)
	{
		this.consumer = consumer;
		this.image = image;
		this.producer = producer;
	}



		public void
	run()
	{
		try
		{
			// wait until the image knows its size and color model
			while ((image.getColorModel() == null) ||
					(image.getWidth() < 0) ||
					(image.getHeight() < 0))
			{
				notifyStatus(consumer);
				image.waitForChange();
			}

			sendHeader(consumer);

			image.startDelivery();

			int h = image.getHeight();

			for (int y=0; y<h;)
			{
				notifyStatus(consumer);
				// deliverRow returns how many rows it sent, so y advances by that count;
				// PackedByteImage sends one row per call.
				y += image.deliverRow(y, consumer);
			}

			consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
		}
		catch (InterruptedException e)
		{
			consumer.imageComplete(ImageConsumer.IMAGEERROR);
		}
		catch (JimiException e)
		{
			consumer.imageComplete(ImageConsumer.IMAGEERROR);
		}
	}

		private void
	notifyStatus(ImageConsumer consumer)
	{
		// inform consumer, aborted status
		if (image.isAborted())
		{
			consumer.imageComplete(ImageConsumer.IMAGEERROR);
		}

		if (image.isDone())
		{
			consumer.imageComplete(ImageConsumer.IMAGEABORTED);
		}
	}

		private void
	sendHeader(ImageConsumer consumer)
	{
		consumer.setDimensions(image.getWidth(), image.getHeight());
		consumer.setProperties(image.getImageProperties());
		consumer.setColorModel(image.getColorModel());
		consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT|ImageConsumer.COMPLETESCANLINES|ImageConsumer.SINGLEPASS|ImageConsumer.SINGLEFRAME);
	}

} // class ImageDelivery
