package com.cylelia.jimi;

/** The JimiException class.
    
    This exception class is generally used for general
    JIMI class errors
 */
public class JimiException extends Exception {

    /* Creates a default JimiException object
     */
    public JimiException(){ super(); }

    /** Create a exception with a descriptive string
        @param str
          Descriptive string
     */
    public JimiException(String str){ super(str); }

}
