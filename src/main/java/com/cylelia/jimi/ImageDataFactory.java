package com.cylelia.jimi;

import java.awt.image.ColorModel;

/**
 * ImageDataFactory
 *
 * Creates the pixel storage for an image.
 *
 */
public
interface ImageDataFactory
{

	/** makes pixel storage for the image with the given size and color model */
	public abstract ImageData
	createImageData(JimiImage image, int width, int height, ColorModel cm);

} // interface ImageDataFactory
