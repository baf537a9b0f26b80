package com.cylelia.jimi;

import com.cylelia.util.PropertyOwner;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**
 *
 * JimiImage
 *
 * An image with its pixel data, properties and loading state.
 *
 */
public interface JimiImage extends PropertyOwner, ImageData
{
    	public void
	setAborted(boolean in_aborted);


		public boolean
	isAborted();


		public void
	setDone(boolean d);


		public boolean
	isDone();


		/**
		 * PackedByteImage turns this off around its internal row reads and back on afterwards.
		 */
		public void
	setForceRgb(boolean on);


		/**
		 * When true, PackedByteImage hands out color model values instead of raw pixels, and some
		 * of its calls throw.
		 */
		public boolean
	isForceRgb();


		public void
	setColorModel(ColorModel cm);


		public ColorModel
	getColorModel();


		public void
	setDimensions(int in_w, int in_h);


	/**
	 * getWidth()
	 *
	 * @return the image width, negative while still unknown
	 */
		public int
	getWidth();

	/**
	 * getHeight()
	 *
	 * @return the image height, negative while still unknown
	 */
		public int
	getHeight();

		public Image
	getImage()
	throws JimiException;


		public void
	initProducer(ImageProducer producer)
	throws JimiException;


		public void
	setImage(Image in_image)
	throws JimiException;


		public void
	setProducer(ImageProducer prod)
	throws JimiException;


	/**
	 * waitForChange()
	 *
	 * Blocks until the image changes.
	 */
		public void
	waitForChange()
    throws InterruptedException;


		public void
	setStarted(boolean n);


		public void
	startLoading();


		public void
	setRowHint(int y);


		public void
	markLoaded();


		public void
	setRegionHint(int x, int y, int w, int h);


		/**
		 * Called before a row's pixels are read, as PackedByteImage does in getRow.
		 */
		public void
	loadRow(int y)
	throws JimiException;


		public void
	loadRegion(int x, int y, int w, int h)
	throws JimiException;


		public Rectangle
	getBounds();


		public boolean
	hasRow(int y);


		public boolean
	hasRegion(int rx, int ry, int rw, int rh);


	/**
	 * clipRegion()
	 *
	 * @return the part of the given region that lies within the image
	 */
		public Rectangle
	clipRegion(int rx, int ry, int rw, int rh)
	throws JimiException;


		public Hashtable
	getImageProperties();


		public void
	startDelivery()
	throws JimiException;

} // interface JimiImage
