package com.cylelia.jimi.util;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**
 * ImageCollector is an ImageConsumer that collects the pixels of a region of an image.
 */
public class ImageCollector implements ImageConsumer
{
	ImageProducer producer;
	int			   originX, originY;
	int			   width, height;
	ColorModel     colorModel;
	byte[]         bytePixels;
	int[]	       intPixels;
	int            pixelOffset;
	int            scanSize;
	
	private boolean loading;
	private int flags;

	// mask of flags that mean the pixels were collected
    private final int SUCCESS_MASK = ImageObserver.FRAMEBITS | ImageObserver.ALLBITS;
		// mask of flags that mean the loading operation has stopped
	private final int STOP_MASK = SUCCESS_MASK | ImageObserver.ERROR;

	// constructor that works on an image, start location and size. (pixels, offset, scan) specify a 
	// pixel buffer for the getPixels() method
	public ImageCollector(Image workImage, int x0, int y0, int w, int h,
                          int[] pixels, int offset, int scan)
   {
   	this(workImage.getSource(), x0, y0, w, h, pixels, offset, scan);
   }
   
   // constructor that works on an image producer, start location and size. (pixels, offset, scan) specify a
   // pixel buffer for the getPixels() method
   public ImageCollector(ImageProducer imgSource, int x0, int y0, int w, int h,
                         int[] pixels, int offset, int scan)
   {
   	producer = imgSource;
   	originX = x0;
   	originY = y0;
   	width = w;
   	height = h;
   	pixelOffset = offset;
   	scanSize = scan;
   	intPixels = pixels;
   	colorModel = ColorModel.getRGBdefault();
   }

   
   // constructor: works on an image, start location, and size
   // if createDefaultColorModel is set, pixels are collected as default RGB ints
   public ImageCollector(Image workImage, int x0, int y0, int w, int h,
                          boolean createDefaultColorModel)
   {
   	producer = workImage.getSource();
   	originX = x0;
   	originY = y0;
   	width = w;
   	height = h;

   	if( createDefaultColorModel ) colorModel = ColorModel.getRGBdefault();
   }
       
   public ImageCollector(ImageProducer aProducer, int x0, int y0, int w, int h,
                          boolean createDefaultColorModel)
   {
   	producer = aProducer;
   	originX = x0;
   	originY = y0;
   	width = w;
   	height = h;

   	if( createDefaultColorModel ) colorModel = ColorModel.getRGBdefault();
   }

	public ImageCollector(ImageProducer imgSource)
   {
   	producer = imgSource;
   	originX = 0;
   	originY = 0;
   	width = -1;
   	height = -1;
   } 

	public synchronized void startLoading()
	{
		if((flags & STOP_MASK) != 0)	// loading already stopped
			return;

		if( !loading )	// start production if not already started
		{
			loading = true;
			flags &= (~ImageObserver.ABORT);	// remove any old abortion flags
			producer.startProduction(this);
		} 
	}

	public synchronized void markDone()
	{
		imageComplete(ImageConsumer.IMAGEABORTED);
	}

	public boolean waitForImage() throws InterruptedException
	{
		return waitForImage(0);
	}

	public synchronized boolean waitForImage(long timeout) throws InterruptedException
	{ 
		if((flags & STOP_MASK) != 0)
		{
			if((flags & SUCCESS_MASK) == 0) return false;	// if some kind of error occurred
			else return true;
		}
		
		long endTime = timeout + System.currentTimeMillis();

		if( !loading )	// start production if not already started
		{
			loading = true;
			flags &= (~ImageObserver.ABORT);	// remove any old abortion flags
			producer.startProduction(this);
		}

		while(loading)
		{
			long timeToWait;
			if(timeout == 0)
				timeToWait = 0;
			else
			{
				timeToWait = endTime - System.currentTimeMillis();
				if(timeToWait <= 0) break;
			}

			wait(timeToWait);	// releases the monitor while waiting
		}

		if((flags & SUCCESS_MASK) == 0) return false;	// if some kind of error occurred
		else return true;
	}

	public synchronized int getFlags()
	{
		return flags;
	}

   public synchronized int getWidth()
   {
   	if(width < 0) return -1;
   	return width;
   }
   
   public synchronized int getHeight()
   {
   	if(height < 0) return -1;
   	return height;
   }
   
   public synchronized Object getPixels()
   {
   	if(bytePixels == null)
   		return intPixels;
   	else
   		return bytePixels;	
   } 
   
   public synchronized ColorModel getColorModel()
   {
   	return colorModel;
   }
   
	public void setDimensions(int width0, int height0)
	{
  		if(width < 0)
			width = width0 - originX;
		if(height < 0)
			height = height0 - originY; 
		
		if(width <= 0 || height <= 0)
		{
			imageComplete(ImageConsumer.STATICIMAGEDONE);
		}
		else
		{
			if(intPixels == null && colorModel == ColorModel.getRGBdefault())
			{
				intPixels = new int[width*height];
				scanSize = width;
				pixelOffset = 0;
			}
		}
		
		flags |= ImageObserver.WIDTH | ImageObserver.HEIGHT;
	}

	public void setHints(int hintInfo)
	{
	}

	public void setProperties(Hashtable props)
	{
	}
   
	public void setColorModel(ColorModel model)
	{
	}

   // does a generic conversion from 8-bit color model to RGB
   private void convertToRgb()
   {
   	int    i = 0;
   	int siz = width*height;
   	int[]  newPixels = new int[siz];

   	if(bytePixels != null)
   		for(i=0;i<siz;i++)
   		{
   		    byte b = bytePixels[i];

   			newPixels[i] = colorModel.getRGB(b&0xFF);
   		}
   	else if(intPixels != null)
   		for(i=0;i<siz;i++)
   			newPixels[i] = colorModel.getRGB(intPixels[i]);

   	bytePixels = null;
   	intPixels = newPixels;
   	pixelOffset = 0;
   	scanSize = width;

   	colorModel	= ColorModel.getRGBdefault();
      		
   }
   
	 public void setPixels(int startX, int startY, int width0, int height0,
							ColorModel curModel, byte pixels[], int offset, int scan)
	 {
		 int       index = 0;
		 int       x,y;
 
 		 // clip 
 		 if(startY < originY)	// start is above top edge
		 {
			 int clipLen = originY - startY;
 
			 if(clipLen >= height0)
				 return;
 
			 offset += scan*clipLen;
			 startY += clipLen;
			 height0 -= clipLen;
		 }
 
		 if(startY + height0 > originY + height)	// start and/or end is below bottom edge
		 {
			 height0 = originY + height - startY;	// set height to correctly clip bottom
			 if(height0 <= 0) return;
		 }
 
		 if(startX < originX)	// start is left of left edge
		 {
			 int clipLen = originX - startX;
 
			 if(clipLen >= width0) return;
 
			 offset	+= clipLen;
			 startX	+= clipLen;
			 width0	-= clipLen;
		 }
 
		 if(startX + width0 > originX + width)	// start and/or end is right of the right edge
		 {
			 width0 = originX + width - startX;	// set width to correctly clip right of end
			 if(width0 <= 0) return;
		 }
 
		 index = pixelOffset + ((startY - originY)*scanSize + (startX - originX));
 
		if(intPixels == null)
		{
			if(bytePixels == null)
			{
				bytePixels = new byte[width*height];
				scanSize = width;
				pixelOffset = 0;
				colorModel = curModel;
				index = (startY - originY)*scanSize + (startX - originX);
			}
			else if(colorModel != curModel)// resolve color model inconsistencies
			{
				convertToRgb();
			}

			if(bytePixels != null)
			{
				for(y=height0;y>0;y--)
				{
					System.arraycopy(pixels, offset, bytePixels, index, width0);
					offset += scan;
					index += scanSize;
				}
			}
		}
		if(intPixels != null)
		{
			int instep = scanSize - width0;
			int offstep = scan - width0;

			for(y=height0;y>0;y--)
			{
				for(x=width0;x>0;x--)
					intPixels[index++] = curModel.getRGB(pixels[offset++]&0xFF);

				offset += offstep;
				index += instep;
			}
		}

		flags |= ImageObserver.SOMEBITS;
	  }
	 
   public void setPixels(int startX, int startY, int width0, int height0, ColorModel curModel, 
   	                     int pixels[], int offset, int scan) 
   {
	   int index;
	   int y;

		// clip 
		if(startY < originY)	// start is above top edge
		{
			int clipLen = originY - startY;

			if(clipLen >= height0)
				return;

			offset += scan*clipLen;
			startY += clipLen;
			height0 -= clipLen;
		}

		if(startY + height0 > originY + height)	// start and/or end is below bottom edge
		{
			height0 = originY + height - startY;	// set height to correctly clip bottom
			if(height0 <= 0) return;
		}

		if(startX < originX)	// start is left of left edge
		{
			int clipLen = originX - startX;

			if(clipLen >= width0) return;

			offset	+= clipLen;
			startX	+= clipLen;
			width0	-= clipLen;
		}

		if(startX + width0 > originX + width)	// start and/or end is right of the right edge
		{
			width0 = originX + width - startX;	// set width to correctly clip right of end
			if(width0 <= 0) return;
		}

   	if(intPixels == null)
   	{
   		if(bytePixels == null)
   		{
   			intPixels = new int[width*height];
   			scanSize = width;
   			pixelOffset = 0;
   			colorModel = curModel;
   		}
   		else// resolve color model inconsistencies
   		{
   			convertToRgb();
   		}
   	} 

   	index = pixelOffset + ((startY - originY)*scanSize + (startX - originX));

   	if(colorModel == curModel)
   	{
   		// do fast move
   		for(y=height0;y>0;y--)
   		{
   			System.arraycopy(pixels, offset, intPixels, index, width0);
   			offset += scan;
   			index += scanSize;
   		}
   	}
   	else// convert each pixel
   	{
   		// first make sure that, whether created or converted, it is known to be rgb
   		if(colorModel != ColorModel.getRGBdefault())
   		{
   			convertToRgb();
   		}

		int instep = scanSize - width0;
		int offstep = scan - width0;

   		for(y=height0;y>0;y--)
		{
			for(int x=width0;x>0;x--)
				intPixels[index++] = curModel.getRGB(pixels[offset++]);
				
			offset += offstep;
			index += instep;
		}
   	}

	   flags |= ImageObserver.SOMEBITS;
   }
   
	public synchronized void imageComplete(int status)
	{
		loading = false;
		
		switch(status)
		{
		case SINGLEFRAMEDONE:
			flags |= ImageObserver.FRAMEBITS;
			break;
		case STATICIMAGEDONE:
			flags |= ImageObserver.ALLBITS;
			break;
		case IMAGEABORTED:
			flags |= ImageObserver.ABORT;
			break;
		default:
			flags |= ImageObserver.ERROR | ImageObserver.ABORT;
			break;
		}

		producer.removeConsumer(this);

		notifyAll();
	}
   
   public synchronized int getStatus()
   {
   	return flags;
   }
}
