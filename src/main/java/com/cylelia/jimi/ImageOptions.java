package com.cylelia.jimi;

import com.cylelia.util.PropertyOwner;

/**
 * ImageOptions
 *
 * Options for reading or writing an image.
 *
 */
public interface ImageOptions
		extends PropertyOwner
{
	/**
	 * One shared instance, returned by the default getOptions of both encoders and decoders.
	 */
	public static ImageOptions DEFAULT = new DoNothingOptionsObject();

} // interface ImageOptions
