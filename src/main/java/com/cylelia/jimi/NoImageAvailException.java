package com.cylelia.jimi;

/**
 * JimiException thrown when no image is available.
 */
public class NoImageAvailException extends JimiException {

	/**
	 * create generic no image exception
	 */
	public NoImageAvailException() {}

	/**
	 * create no image exception with message
	 * @param msg	message detailing exception
	 */
	public NoImageAvailException( String msg ) { super(msg); }

}
