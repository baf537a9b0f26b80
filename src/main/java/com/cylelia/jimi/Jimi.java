package com.cylelia.jimi;

import com.cylelia.jimi.util.DebugPrinter;
import com.cylelia.util.TypeRegistry;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import unnamed.JimiKey;

/** The Jimi class.
		
    This class provides several type of static methods for loading or
    saving Image data from/to the local filesystem. The available
    formats depends on the installed extensions.
*/
public class Jimi {
	/**
	 * Shared type registry. It is built at the end of the static initializer, only after the
	 * registration string has been parsed and checked.
	 */
	static TypeRegistry jimiConfig;

	final static String JIMI_CLIENT_ID = "Jimi";
	final static int version = 1;
	final static String VersionName = "Jimi 1.0.2";
	
	/**
	 * End date that marks a license without expiry. An end date equal to this value skips the
	 * expiry test.
	 */
	private final static long noExpiryTime = 252460800000L; //Jan 1 1978

	static {
            {
                // Runs once when the class loads. It parses a start and end time from the
                // registration string, then checks the string against the key. A malformed string
                // makes the parse throw, which fails class initialisation.
                String code = JimiKey.instantiationKey;
                String reg = JimiKey.registrationInfo;
                
                // get Registration Info
                long sD = -1;
                long eD = -1;

                DebugPrinter.println(reg);
                // The start time is the text after the first space following "License", up to the
                // next dash. For example, "License 100-200 x" gives start 100 and end 200. If
                // "License" is absent, the search starts from the beginning.
                int x = reg.indexOf("License");
                x=reg.indexOf(" ",x)+1;
                int y=reg.indexOf("-",x);
                String sDate = reg.substring(x,y);
                sD = Long.parseLong(sDate);
                x=y+1;
                // The end time runs to the next space, so the string must have a space after it.
                // Without one, indexOf gives -1 and substring throws.
                y=reg.indexOf(" ",x+1);
                String eDate = reg.substring(x,y);
                eD = Long.parseLong(eDate);
                DebugPrinter.println("start : "+sD);
                DebugPrinter.println("end : "+eD);
                DebugPrinter.println("Now : "+System.currentTimeMillis());
                // Walking from the end down to index 1, each character must equal the character
                // after it XORed with the key character at the same index. Index 0 is never
                // checked, and the key must be at least as long as the registration string.
                int i = reg.length()-1;
                char c = reg.charAt(i);
                
                for ( --i ; i > 0 ; i-- ) {
                    char b = reg.charAt(i);
                    if( (c ^ code.charAt(i)) != b ) {
			DebugPrinter.println("Invalid Key");
			JimiKey.doNag();
                    }
                    c=b;
                }
                
                // does start date check out
                if ( System.currentTimeMillis() < sD ) {
                    // start date is in the future, do nag
                    DebugPrinter.println("Time too early");
                    JimiKey.doNag();
                }
                
                // has key expired ?
                if ( eD != noExpiryTime && System.currentTimeMillis() > eD ) { // not put in as valid end date
                    // end date has passed, do nag
                    DebugPrinter.println("Expired Key");
                    JimiKey.doNag();
                }
            }
        
		// Created only after the checks above, so a parse failure leaves no registry.
		jimiConfig = new TypeRegistry(JIMI_CLIENT_ID, version);
	}

    public static void main(String[] args) {
		System.out.println("You are using Jimi version : "+VersionName);
    }

    /**
     * Repeats the static initializer's parse and checks. A key mismatch calls doInvalid instead of
     * doNag, and nothing is logged. A malformed string throws an unchecked exception, not
     * JimiException.
     */
    public static void verifyKey() throws JimiException {

	    	String code = JimiKey.instantiationKey;
                String reg = JimiKey.registrationInfo;
                
                // get Registration Info
                long sD = -1;
                long eD = -1;

                int x = reg.indexOf("License");
                x=reg.indexOf(" ",x)+1;
                int y=reg.indexOf("-",x);
                String sDate = reg.substring(x,y);
                sD = Long.parseLong(sDate);
                x=y+1;
                y=reg.indexOf(" ",x+1);
                String eDate = reg.substring(x,y);
                eD = Long.parseLong(eDate);
                int i = reg.length()-1;
                char c = reg.charAt(i);
                
		for ( --i ; i > 0 ; i-- ) {
                    char b = reg.charAt(i);
                    if( (c ^ code.charAt(i)) != b) {
			JimiKey.doInvalid();
                    }
                    c=b;
                }
                
                // does start date check out
                if ( System.currentTimeMillis() < sD ) {
                    // start date is in the future, do nag
                    JimiKey.doNag();
                }
                
                // has key expired ?
                if ( eD != noExpiryTime && System.currentTimeMillis() > eD ) { // not put in as valid end date
                    // end date has passed, do nag
                    JimiKey.doNag();
                }

    }
	
	// Do not allow instantiation of this class
	private Jimi() {
	}
	
    /** Create an image from a InputStream.
		
        ** Not implemented yet **
    */
    public static ImageProducer getImageProducer(InputStream data) {
        // The stream is ignored. This always returns the source of the image loaded under the name
        // "X#jimi#X".
        return Toolkit.getDefaultToolkit().getImage("X#jimi#X").getSource();
    }
	
    /** Create an ImageProducer object from a InputStream with a type hint.
    */
    public static ImageProducer getImageProducer(InputStream data,
												 String hint) {
		// Any JimiException, including a null or unlicensed hint, is turned into the fallback
		// producer instead of propagating.
		try {
			JimiReader reader = createTypedJimiReader(hint);
			reader.setSource(data);
			return reader.getImageProducer();
		} catch (JimiException e) {
			return Toolkit.getDefaultToolkit().getImage("X#jimi#X").getSource();
		}
    }
	
    /** Create an RGB image from a InputStream. 
		
        ** Not implemented yet **
    */
    public static Image getImage(InputStream data) {
		return Toolkit.getDefaultToolkit().getImage("X#jimi#X"); // always returns the broken image
    }
	
    /** Create an image from an InputStream with a type hint.
    */
    public static Image getImage(InputStream data, String hint) {
		// Failures become the fallback image, so callers never see a JimiException.
		try {
			JimiReader reader = createTypedJimiReader(hint);
			reader.setSource(data);
			return reader.getImage();
		} catch (JimiException e) {
			return Toolkit.getDefaultToolkit().getImage("X#jimi#X");
		}
    }
	
    /** Create an image from a file.
		
        @param file
          The name of the image file to be loaded.
    */
    public static ImageProducer getImageProducer(String file) {
		try {
			// The reader's type is chosen from the file name. Any JimiException becomes the
			// fallback producer.
			return(createJimiReader(file).getImageProducer());
		} catch (JimiException e) {
		    return Toolkit.getDefaultToolkit().getImage("X#jimi#X").getSource();
		}
    }
	
    /** Create an image from a file with a type hint.
		
        @param file
          The name of the image file to be loaded.
        @param hint
          The type identifier for the contents of the file.
    */
    public static ImageProducer getImageProducer(String file, String hint) {
		try {
			JimiReader reader = createTypedJimiReader(hint);
			reader.setSource(file);
			return(reader.getImageProducer());
		} catch (JimiException e) {
		    return Toolkit.getDefaultToolkit().getImage("X#jimi#X").getSource();
		}
    }
	
    /** Create an images from a file.
		
        @param file
          The name of the image file to be loaded.
    */
    public static Image getImage(String file) {
		// getImageProducer already replaces failures with the fallback producer, so this never
		// throws JimiException.
		return(Toolkit.getDefaultToolkit().createImage(getImageProducer(file)));
    }

    /** Create an image from a file with a type hint.
		
        @param file
          The name of the image file to be loaded.
        @param hint
          The type identifier for the contents of the URL
    */
    public static Image getImage(String file, String hint) {
		try {
			JimiReader reader = createTypedJimiReader(hint);
			reader.setSource(file);
			return(reader.getImage());
		} catch (JimiException e) {
             return Toolkit.getDefaultToolkit().getImage("X#jimi#X");
		}
    }
	
    /** Create an image from a URL.
		
        @param url
          The name of the image file to be loaded.
    */
    public static ImageProducer getImageProducer(URL url) {
		try {
			return(createJimiReader(url).getImageProducer());
		} catch (JimiException e) {
			return Toolkit.getDefaultToolkit().getImage("X#jimi#X").getSource();
		}
    }
	
    /** Create an image from a URL with a type hint.
		
        @param url
          The name of the image file to be loaded.
        @param hint
          The type identifier for the contents of the URL
    */
    public static ImageProducer getImageProducer(URL url, String hint) {
		try {
			JimiReader reader = createTypedJimiReader(hint);
			reader.setSource(url);
			return(reader.getImageProducer());
		} catch (JimiException e) {
            return Toolkit.getDefaultToolkit().getImage("X#jimi#X").getSource();
		}
    }
	
    /** Create an RGB image from a URL
		
        @param url
          The name of the image file to be loaded.
    */
    public static Image getImage(URL url) {
        // Failures are already replaced by the fallback producer inside getImageProducer(URL).
        return Toolkit.getDefaultToolkit().createImage(getImageProducer(url));
    }

    /** Create an RGB image from a URL with a type hint
		
        @param url
          The name of the image file to be loaded.
        @param hint
          The type identifier for the contents of the URL
    */
    public static Image getImage(URL url, String hint) {
	    try {
            JimiReader reader = createTypedJimiReader(hint);
            reader.setSource(url);
            return reader.getImage();
	    } catch (JimiException e) {
			return (Toolkit.getDefaultToolkit().getImage("X#jimi#X"));
	    }
    }
	
    /** Save an image to a file, encoding as specified by the type hint.
		
        @param jimiType
          The type identifier for the required encoding
        @param image
          The image to be saved.
        @param file
          The path and name to save the image to.
    */
    public static void putImage(String jimiType, ImageProducer image,
                                String file) throws JimiException {
        // The type id, not the file name, selects the encoder. The licensing and null checks
        // happen in createTypedJimiWriter.
        JimiWriter writer = createTypedJimiWriter(jimiType);
        writer.setSource(image);
        writer.putImage(file);
    }
	
    /** Save an image to an OutputStream, encoding as specified by the type hint.
		
        @param jimiType
          The type identifer for the required encoding
        @param image
          The image to be saved.
        @param stream
          The stream to write the encoded image to.
    */
    public static void putImage(String jimiType, ImageProducer image,
                                OutputStream stream) throws JimiException {
        JimiWriter writer = createTypedJimiWriter(jimiType);
        writer.setSource(image);
        writer.putImage(stream);
    }
	
    /** Save an image to a file, encoding as specified by the type hint.
		
        @param jimiType
          The type identifer for the required encoding
        @param image
          The image to be saved.
        @param file
          The path and name to save the image to.
    */
    public static void putImage(String jimiType, Image image,
                                String file) throws JimiException {
         JimiWriter writer = createTypedJimiWriter(jimiType);
         writer.setSource(image);
         writer.putImage(file);
    }
	
    /** Save an image to an OutputStream, encoding as specified by the type hint.
		
        @param jimiType
          The type identifer for the required encoding
        @param image
          The image to be saved.
        @param stream
          The stream to write the encoded image to.
    */
    public static void putImage(String jimiType, Image image,
                                OutputStream stream) throws JimiException {
        JimiWriter writer = createTypedJimiWriter(jimiType);
        writer.setSource(image);
        writer.putImage(stream);
    }
	
    /** Save an image to a file, encoding based on the file extension.
		
        @param image
          The image to be saved.
        @param file
          The path and name to save the image to.
    */
    public static void putImage(ImageProducer image,
                                String file) throws JimiException {
        // The file name selects both the encoder, through its type as found by TypeRegistry, and
        // the destination.
        JimiWriter writer = createJimiWriter(file);
        writer.setSource(image);
        writer.putImage(file);
    }

    /** Save an image to a file, encoding based on the file extension.
		
        @param image
          The image to be saved.
        @param file
          The path and name to save the image to.
    */
    public static void putImage(Image image,
                                String file) throws JimiException {
        // The image must be non-null, since its source is taken before any check.
        putImage(image.getSource(),file);
    }

    /** Creates a JimiReader based on a JIMI Type ID. 
		
        @param jimiType
          The type identifier for the required format the decoder will
          convert.
    */
    public static JimiReader createTypedJimiReader(String jimiType)
 		throws JimiException {
        // Rejected before isFormatLicensed, which would otherwise call equals on null.
        if(jimiType==null)
            throw new JimiException("null typeID");
        // Can use this type, based onn JimiKey?
        if(!isFormatLicensed(jimiType))
            throw new JimiException("This format requires the JimiPro license and classfiles.");
		// Every typed reader passes the licensing check first. Unlicensed ids never reach the
		// codec lookup.
		return new JimiReader(jimiType);
    }

    /** Creates an JIMI image reader based on a filename. 
		
        @param file
          Path and name of the file for loading.
        @exception JimiException
          Thrown when there is a problem creating a specific reader
    */
    public static JimiReader createJimiReader(String file) throws JimiException {
        JimiReader reader;
        try {
            // A null type id from the registry is rejected by createTypedJimiReader. The
            // IOException's message is dropped here.
            reader = createTypedJimiReader(TypeRegistry.typeIdFor(file));
            reader.setSource(file);
            return reader;
        } catch (IOException e){
            throw new JimiException("IOException");
        }
    }

    /** Creates an JIMI image reader based on a URL
		
        @param url
          URL specifying a resource for loading.
        @exception JimiException
          Thrown when there is a problem creating a specific reader
    */
    public static JimiReader createJimiReader(URL url) throws JimiException {
        String s = url.getFile();
        // The type comes from the extension of the URL's file part, upper-cased and looked up in
        // extensionTypes. If the lookup yields null, createTypedJimiReader rejects it as a null
        // typeID.
        JimiReader reader = createTypedJimiReader(TypeRegistry.extensionTypes.getProperty(TypeRegistry.extensionOf(s).toUpperCase()));
        reader.setSource(url);
        return reader;
    }

    /** Creates an JIMI image reader based on a InputStream
		
        @param is
          InputStream for loading.
        @exception JimiException
          Always thrown, as this is not implemented
    */
    public static JimiReader createJimiReader(InputStream is) throws JimiException {
        throw new JimiException("Creation of JimiReader based on InputStream only not Implemented");
    }

    /** Creates an JIMI image writer based on a JIMI Type. 
		
        @param jimiType
          The type identifier for the required format the decoder will
          convert.
        @exception JimiException
          Thrown when there is a problem creating a specific writer
    */
    public static JimiWriter createTypedJimiWriter(String jimiType)
	    throws JimiException {
        if(jimiType==null)
            throw new JimiException("null typeID");
        // Can use this type, based onn JimiKey?
        if(!isFormatLicensed(jimiType))
            throw new JimiException("This format requires the JimiPro license and classfiles.");
        return new JimiWriter(jimiType);
    }

    /** Creates an JIMI image writer based on a filename. 
		
        @param file
          Name and path of the file for saving to.
        @exception JimiException
          Thrown when there is a problem creating a specific writer
    */
    public static  JimiWriter createJimiWriter( String file )
    	  throws JimiException {
        String typeID=null;
        try {
	    	// Unlike createJimiReader(String), the IOException's message is kept.
	    	typeID = TypeRegistry.typeIdFor(file);
        } catch (IOException e) {
            throw new JimiException(e.getMessage());
        }
        return createTypedJimiWriter(typeID);
    }

    /** Returns a list of the type identifiers for image formats the
        system can write.
     */
    public static String[] getEncoderTypes() {
        return CodecRegistry.encoderTypes();
    }
	
    /** Returns a list of the type identifiers for image formats the
        system can read.
     */
    public static String[] getDecoderTypes() {
        return CodecRegistry.decoderTypes();
    }

    /** Adds the decoders and encoders of an extension.
        @param e
          An object implementing JimiExtension.
        @exception JimiException
          Thrown when extension not compatible with this JIMI build
    */
    public static void addExtension(JimiExtension e) throws JimiException {
        // Every listed decoder and encoder type must map to a non-null name. Registration stops at
        // the first missing one, and codecs registered before it stay registered.
        if (e != null) {
            if(e.isCompatibleWith(Jimi.VersionName)) {
                String[] codecs = e.getDecoderTypes();
                int t;
                String def;
                for (t=0;t<codecs.length;t++) {
                    def = e.getDecoder(codecs[t]);
                    if (def==null)
                        throw new JimiException("Extension "+e.getName()+"does not implement "+codecs[t]+" as claimed.");
                    // Keys use the lower-cased type, matching the lower-cased lookup in the
                    // JimiReader and JimiWriter constructors. The upper-case form is registered as
                    // an alias of the given name.
                    String lower = codecs[t].toLowerCase();
                    CodecRegistry.registeredCodecs.put("jimi.decoder."+lower, def);
                    TypeRegistry.registerAlias(codecs[t].toUpperCase(),codecs[t]);
                }
                codecs = e.getEncoderTypes();
                for (t=0;t<codecs.length;t++) {
                    def = e.getEncoder(codecs[t]);
                    if (def==null)
                        throw new JimiException("Extension "+e.getName()+"does not implement "+codecs[t]+" as claimed.");
                    String lower = codecs[t].toLowerCase();
                    CodecRegistry.registeredCodecs.put("jimi.encoder."+lower, def);
                    TypeRegistry.registerAlias(codecs[t].toUpperCase(),codecs[t]);
                }
            } else
                throw new JimiException("Extension "+e.getName()+" is not compatible with Jimi version : "+Jimi.VersionName);
        } else
            throw new IllegalArgumentException("Extension must not be null to com.cylelia.jimi.Jimi.addExtension(Extension)");
    }

    // Returns true for the core formats, otherwise only with a professional license
    private static boolean isFormatLicensed(String jimiId) {
        // Only these three exact, case-sensitive ids are free. Any other id needs registration
        // info that begins with "Jimi Professional License".
        if (jimiId.equals("image/gif") ||
			jimiId.equals("image/png") ||
			jimiId.equals("image/jpg"))
            return true;
        return(JimiKey.registrationInfo.regionMatches(0,"Jimi Professional License",0,"Jimi Professional License".length() )) ;
    }
}
