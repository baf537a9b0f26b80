package com.cylelia.jimi;

import com.cylelia.util.PropertyOwner;

import java.awt.Image;
import java.awt.image.ImageProducer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

/** The JimiWriter class.
	
    This class provides several methods for saving Image data to the
    local filesystem. The available formats depends on the installed
    extensions.
	
    The JimiWriter class also provides a mechanism for customizing image
    writing processes by allowing you to specify
    properties. These properties are specific to the image type and
    can include features such as the quality to save certain images, etc.
 */


public class JimiWriter implements PropertyOwner {

    ImageWriter encoder;
    Image image;
    ImageProducer imageProducer;
    JimiImage jimiImage;
    ImageOptions options;

    Object[] images;

    String typeId;

    ImageDataFactory storage;

    /**
     * The lower-cased id matches the keys registered by Jimi.addExtension. A missing encoder
     * throws instead of leaving a null field.
     */
    JimiWriter(String inTypeId) throws JimiException {
        typeId=inTypeId;
        encoder = (ImageWriter)
            CodecRegistry.lookupCodec("jimi.encoder." + inTypeId.toLowerCase());
        if(encoder==null)
            throw new JimiException("Encoder not found for type "+inTypeId);
        options = encoder.getOptions();
        storage = null;
    }

    JimiWriter(Class theClass) throws JimiException {
        try {
            // newInstance needs an accessible no-argument constructor. A class that is not an
            // ImageWriter fails the cast and gets its own message.
            encoder = (ImageWriter) (theClass.newInstance());
        } catch (ClassCastException e) {
            throw new JimiException(theClass.toString() + " is not a JimiEncoder");
        } catch (Exception e) {
            throw new JimiException(e.toString());
        }
		
        options = encoder.getOptions();
        storage = null;
    }

    public JimiWriter(ImageWriter newEncoder) {
        encoder=newEncoder;
        options = encoder.getOptions();
        storage = null;
    }

    /** Specifies an RGB Image as the data source for sequential
        writing calls.
		
        @param image
          the image source to use for this encode operation.
    */
    public void setSource(Image image) throws JimiException {
        // The setSource variants do not clear one another. writeImage uses an array first, then
        // Image, ImageProducer and JimiImage, in that order.
        this.image = image;
    }

    /** Specifies an ImageProducer as the data source for sequential
        writing calls.
		
        @param imageProducer
          the imageProducer source to use for this encode operation.
    */
    public void setSource(ImageProducer imageProducer) throws JimiException {
        this.imageProducer = imageProducer;
    }

    /** Specifies an JimiImage as the data source for sequential
        writing calls.
		
        @param jimiImage
          the JimiImage source to use for this encode operation.
    */
    public void setSource(JimiImage jimiImage) throws JimiException {
        this.jimiImage = jimiImage;
    }
	
    /** Specifies a valid array image sources as the data source for
        sequential writing calls. The array may contain only members which
        are Image, ImageProducer or JimiImage objects. If an array is
        provided that contains any other object type, an exception is
        thrown.
		
        @param array
          the array source of images to use for this encode operation.
    */
    public void setSource(Object[] array) throws JimiException {
        // Every entry is validated before the encoder's multi-image flag is checked. The array
        // itself is kept, not copied.
        int i = array.length;
        while( --i>=0 ) {
            if(array[i] == null)
                throw new IllegalArgumentException("Null entry in array");
            if ( !  (	array[i] instanceof Image ||
                        array[i] instanceof ImageProducer ||
                        array[i] instanceof JimiImage ) )
                throw new IllegalArgumentException("Member of array is not a valid image data source");
        }
        // feature flag 1: encoder supports multiple images
        if ( (encoder.getFeatureFlags() & 1)!=0 )
            images = array;
        else
            throw new JimiException("This Encoder does not support Multiple Images");
    }

    /** Saves the current data source to the named file
        @param file
          The file name to save the current image(s) to.
    */
    public void putImage(String file) throws JimiException {
        // Any IOException, including one from flush or close, is reported as an open failure.
        // The file is closed even when the encoder fails.
        try{
            OutputStream stream = new FileOutputStream(file);
            try {
                putImage(stream);
                stream.flush();
            } finally {
                stream.close();
            }
        } catch (IOException e){
            throw new JimiException("Open Output file failed");
        }
    }
	
    /**
     * The image count is passed to the encoder only with the first image: the array length, or 1
     * for a single source.
     */
    void writeImage(int imageIndex) throws JimiException {
        if (images != null) {
            if(images[imageIndex] instanceof Image)
                encoder.writeImage((Image)images[imageIndex]);
            if(images[imageIndex] instanceof ImageProducer)
                encoder.writeImage((ImageProducer)images[imageIndex]);
            if(images[imageIndex] instanceof JimiImage)
                encoder.writeImage((JimiImage)images[imageIndex]);
            if(imageIndex==0)
                encoder.setNumberOfImages(images.length);
        } else {
            if(image!= null)
                encoder.writeImage(image);
            else if( imageProducer !=null)
                encoder.writeImage(imageProducer);
            else if( jimiImage != null )
                encoder.writeImage(jimiImage);
            if(imageIndex==0)
                encoder.setNumberOfImages(1);
        }
    }
	
    /** Write the current data source to the given stream. If the
        image source is Image, ImageProducer or JimiImage, only one
        image is written to the stream. If, however, the data source
        is an array - one image is written for each entry in the array.
		
        @param stream
          The stream to write the current data to.
    */
    public void putImage(OutputStream stream) throws JimiException {
        // Polls the encoder without pausing. Status bit 4 with feature flag 1 writes the next
        // image, bit 1 throws, and bit 2 finishes. A status of 6 finishes without writing another
        // image.
        int imageIndex = 0;
        encoder.setOutput(stream);
        writeImage(imageIndex);
        imageIndex++;
        // encoder status bits: 1 = error, 2 = finished, 4 = ready for the next image
        while (true) {
            if (!encoder.driveEncoder()) {
                int status = encoder.getEncoderStatus();
                if ( (encoder.getFeatureFlags() & 1)!=0 &&
                     (status & 2) == 0 &&
                     (status & 4) != 0) {
                    // This runs before the error bit is checked. A status of 5 writes one more
                    // image and then throws.
                    writeImage(imageIndex);
                    imageIndex++;
                }
                if ( (status & 1) != 0)
                    throw new JimiException("Jimi putImage JimiEncoder error");
                if ( (status & 2) != 0) {
                    encoder.reset();
                    return;
                }
            }
        }
    }	
	
    public Object getPossibleValuesForProperty(String str)
        throws InvalidOptionException {
        return options.getPossibleValuesForProperty(str);
    }

    public String getPropertyDescription(String str)
        throws InvalidOptionException {
        return options.getPropertyDescription(str);
    }
	
    public void clearProperties() {
        options.clearProperties();
    }
	
    public Object getProperty(String str){
        return options.getProperty(str);
    }
	
    public Enumeration getPropertyNames(){
        return options.getPropertyNames();
    }
	
    public void setProperty(String str, Object o)
        throws InvalidOptionException {
        options.setProperty(str,o);
    }
	
    public void setStorage(ImageDataFactory factory){
        storage = factory;
        encoder.setFactory(factory);
    }
	
}
