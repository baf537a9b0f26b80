package com.cylelia.jimi;

/**
 * JimiException thrown when an image format is not supported.
 */
public class UnsupportedFormatException extends JimiException {

	/**
	 * create generic format exception.
	 */
	public UnsupportedFormatException() { super(); }

	/**
	 * create format exception with message.
	 * @param msg	message detailing exception
	 */
	public UnsupportedFormatException( String msg ) { super(msg); }

}
