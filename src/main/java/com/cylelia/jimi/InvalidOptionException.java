package com.cylelia.jimi;

/** The InvalidOptionException class is a subclass of JimiException
    and is used to signal incorrect usage of the Options mechanism.
 */
public class InvalidOptionException extends JimiException {

    /* Default constructor
     */
	public InvalidOptionException() { super(); }

    /** Create exception with a descriptive string
        @param str
          Descriptive string
     */
	public InvalidOptionException(String str) { super(str); }

}
