package com.cylelia.jimi.util;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;

/**
 * Tests on colour models.
 */
public class ColorModelUtil
{
	/**
	 * @return true when the pixel values of the model are ARGB (or RGB) ints
	 * themselves: a DirectColorModel with 8-bit red, green and blue in their
	 * ARGB places, and alpha in the top byte or none
	 */
	public static boolean isDirectColorModel(ColorModel cm)
	{
		if (!(cm instanceof DirectColorModel))
			return false;
		DirectColorModel dcm = (DirectColorModel)cm;
		return dcm.getRedMask() == 0xff0000 && dcm.getGreenMask() == 0xff00
			&& dcm.getBlueMask() == 0xff
			&& (dcm.getAlphaMask() == 0 || dcm.getAlphaMask() == 0xff000000);
	}

	/**
	 * @return true when every colour of the model is a grey
	 */
	public static boolean isGrayscale(ColorModel cm)
	{
		if (cm instanceof IndexColorModel)
		{
			IndexColorModel icm = (IndexColorModel)cm;
			for (int i = icm.getMapSize(); --i >= 0;)
				if (icm.getRed(i) != icm.getGreen(i) || icm.getGreen(i) != icm.getBlue(i))
					return false;
			return true;
		}
		if (cm instanceof DirectColorModel)
		{
			DirectColorModel dcm = (DirectColorModel)cm;
			return dcm.getRedMask() == dcm.getGreenMask() && dcm.getGreenMask() == dcm.getBlueMask();
		}
		return cm != null && cm.getColorSpace().getType() == ColorSpace.TYPE_GRAY;
	}
}
