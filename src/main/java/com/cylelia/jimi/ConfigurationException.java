package com.cylelia.jimi;

/** The ConfigurationException class is a subclass of JimiException
    and is used to signal failed configuration of one of the Jimi
    classes. A configuration could be a number of different things, up
    to and including the configuration of an encoder or decoder.
 */
public class ConfigurationException extends JimiException {

    /* Default constructor
     */
	public ConfigurationException() { super(); }

    /** Create exception with a descriptive string
        @param str
          Descriptive string
     */
	public ConfigurationException(String str) { super(str); }

}
