/*
 * Exposes a GifEncoder's five settings as named options, each name mapped onto the encoder's own
 * getter or setter, so these options keep no state of their own and every change lands at once on
 * the encoder given to the constructor. Values travel boxed, Boolean for flags and Integer for
 * numbers. Names are matched with equals, so a caller must use the constants exactly, spaces
 * included.
 */
package com.cylelia.jimi;

import com.cylelia.util.ArrayEnumeration;

import java.util.Enumeration;

/**
 * The options of a GifEncoder, read and set through the encoder's own
 * setters.
 */
class GifOptions implements ImageOptions {

	static final String INTERLACED = "interlaced";
	static final String TRANSPARENT_INDEX = "transparent index";
	static final String IMAGE_DELAY = "image delay";
	static final String LOOP_COUNT = "loop count";
	static final String LOCAL_COLOR_TABLE = "local color table";

	/**
	 * The order getPropertyNames gives the names in.
	 */
	static final String[] NAMES = { INTERLACED, TRANSPARENT_INDEX, IMAGE_DELAY,
	    LOOP_COUNT, LOCAL_COLOR_TABLE };

	GifEncoder encoder;

	GifOptions(GifEncoder encoder) {
		this.encoder = encoder;
	}

	public Object getProperty(String key) {
		if (INTERLACED.equals(key)) return new Boolean(encoder.isInterlaced());
		if (TRANSPARENT_INDEX.equals(key)) return new Integer(encoder
		    .getTransparentIndex());
		if (IMAGE_DELAY.equals(key)) return new Integer(encoder.getImageDelay());
		// Loop count is read from the encoder's field, not through a getter.
		if (LOOP_COUNT.equals(key)) return new Integer(encoder.loopCount);
		if (LOCAL_COLOR_TABLE.equals(key)) return new Boolean(encoder
		    .hasLocalColorTable());
		// An unknown name gives null here, while the other lookups throw InvalidOptionException.
		return null;
	}

	/**
	 * @throws InvalidOptionException for an unknown name, a value of the wrong
	 *           type, or one the encoder refuses
	 */
	public void setProperty(String key, Object value)
	    throws InvalidOptionException {
		try {
			if (INTERLACED.equals(key)) encoder.setInterlaced(((Boolean) value)
			    .booleanValue());
			else if (TRANSPARENT_INDEX.equals(key)) encoder
			    .setTransparentIndex(((Integer) value).intValue());
			else if (IMAGE_DELAY.equals(key)) encoder.setImageDelay(((Integer) value)
			    .intValue());
			else if (LOOP_COUNT.equals(key)) encoder.setLoopCount(((Integer) value)
			    .intValue());
			else if (LOCAL_COLOR_TABLE.equals(key)) encoder
			    .setLocalColorTable(((Boolean) value).booleanValue());
			else throw new InvalidOptionException("No such option " + key);
		} catch (ClassCastException e) {
			// Reached when a value has the other boxed type, such as an Integer for "interlaced".
			throw new InvalidOptionException("Invalid value for " + key);
		} catch (NullPointerException e) {
			// A null value fails when unboxed and is reported the same way.
			throw new InvalidOptionException("Invalid value for " + key);
		}
	}

	/**
	 * @return the two Booleans for a flag, the lowest and highest value for a
	 *         number
	 */
	public Object getPossibleValuesForProperty(String key)
	    throws InvalidOptionException {
		// Both flags share this answer.
		if (INTERLACED.equals(key) || LOCAL_COLOR_TABLE.equals(key)) return new Boolean[] {
		    Boolean.TRUE, Boolean.FALSE };
		// For numbers only the two bounds are returned, so a caller tests min <= v <= max: 255
		// fits the transparent index range, 256 falls outside it.
		if (TRANSPARENT_INDEX.equals(key)) return new Integer[] { new Integer(-1),
		    new Integer(255) };
		if (IMAGE_DELAY.equals(key)) return new Integer[] { new Integer(-1),
		    new Integer(65536) };
		if (LOOP_COUNT.equals(key)) return new Integer[] { new Integer(0),
		    new Integer(65535) };
		throw new InvalidOptionException("No such option " + key);
	}

	public String getPropertyDescription(String key)
	    throws InvalidOptionException {
		if (INTERLACED.equals(key)) return "Write the rows interlaced";
		if (TRANSPARENT_INDEX.equals(key)) return "Palette index of the transparent colour, -1 for none";
		if (IMAGE_DELAY.equals(key)) return "Delay between frames in hundredths of a second, -1 for none";
		if (LOOP_COUNT.equals(key)) return "Times an animation plays, 0 for ever";
		if (LOCAL_COLOR_TABLE.equals(key)) return "Write a colour table with each frame";
		throw new InvalidOptionException("No such option " + key);
	}

	public Enumeration getPropertyNames() {
		return new ArrayEnumeration(NAMES);
	}

	/**
	 * Restores the encoder's defaults.
	 */
	public void clearProperties() {
		// If one of these three setters throws, the ones after it in this block are skipped, but
		// loop count and the colour-table flag below are still reset.
		try {
			encoder.setInterlaced(false);
			encoder.setTransparentIndex(-1);
			encoder.setImageDelay(-1);
		} catch (InvalidOptionException e) {
		}
		// The default is one play; the description gives 0 for playing for ever.
		encoder.setLoopCount(1);
		encoder.setLocalColorTable(false);
	}
}
