package com.cylelia.jimi;

import com.cylelia.util.PropertyOwner;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

/** The JimiReader class is the primary class for use with Jimi.
	
    This class allows several methods for loading image data from
    the local file system. Formats available to be loaded depends on
    which extensions are installed.
	
    The JimiReader class also provides a mechanism for customizing image
    reading processes by allowing you to specify
    properties. These properties are specific to the image type and
    can include features such as specifying the color model to use
    while loading images, optional
    image storage factories to store images as, etc.
 */
public class JimiReader implements PropertyOwner {

    /**
     * Shared by the reader and every producer it hands out, which is why a previous producer is
     * stopped before the decoder moves on.
     */
    ImageReader decoder;
    boolean blocking;
    boolean hasSource;
    InputStream inputStream;
    URL url;
    String fileName;
    boolean sourceReady;
    boolean decodeError;
    JimiImageProducer activeProducer;
    /**
     * Number of images already started or skipped from the current opening of the source. Zero
     * means the source must be (re)opened.
     */
    int imageIndex;
    /**
     * Whether earlier images can be reached again by reopening or resetting the source.
     */
    boolean canRewind;

    ImageOptions options;

    ImageDataFactory storage;

    /**
     * Stream this reader opened itself from a file or URL. It is closed before reopening. Streams
     * supplied by the caller are never closed here.
     */
    InputStream openedStream;

    JimiReader(String typeID)
	throws JimiException {
        // The type id is lower-cased to match the keys registered by Jimi.addExtension.
        decoder = (ImageReader)
            CodecRegistry.lookupCodec("jimi.decoder." + typeID.toLowerCase());
			
        setBlocking(false);
        hasSource = false;
        decodeError = false;
        activeProducer = null;
		
        // Property calls delegate to this object, so it must exist before any of them.
        options = decoder.getOptions();
		
        storage = null;
    }
	
    /** Specify whether calls to methods seeking images should be
        loading data or returning JimiImageProducers that must be
        started.
		
        @param blocking
          Indicates whether the decoder should finish loading all data
          before returning, or should returned an ImageProducer which
          has not yet been started. The blocking state is maintained
          between calls to read and write functions as well as
          storage options. That is, calling any of the image
          retrieving functions will return data as specified by this
          flag.
    */
    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }
	
    /** Sets a source of image data to be retreived by subsequent
        calls to image retrieval methods. The stream is not closed
        when done.
		
        @param stream
          The stream from which subsequent image retrieval requests
          should retreive images from.
    */
    public void setSource(InputStream stream) throws JimiException {
        // fileName and url from earlier setSource calls are cleared, since openSource prefers a
        // file, then a URL, over this stream.
        hasSource = true;
        fileName = null;
        url = null;
        inputStream = stream;
        sourceReady = true;
        // Marking with Integer.MAX_VALUE lets openSource reset to the start however much the
        // decoder has read.
        canRewind = inputStream.markSupported();
        if (canRewind)
            inputStream.mark(Integer.MAX_VALUE);
        // Zero forces the next retrieval to (re)open the source.
        imageIndex = 0;
    }
	
    /** Sets a file which is the source for any retrieved images
        @param file
          The name of the file which image data should be loaded from.
    */
    public void setSource(String file) throws JimiException {
        hasSource = true;
        fileName = file;
        sourceReady = true;
        // A file can always be read again by opening it anew.
        canRewind = true;
        imageIndex = 0;
    }
	
    /** Sets a URL which is the source for any retrieved images
        @param url
          The URL which image data should be loaded from
    */
    public void setSource(URL url) throws JimiException {
        hasSource = true;
        fileName = null;
        this.url = url;
        sourceReady = true;
        canRewind = true;
        imageIndex = 0;
    }
	
    /** Returns the next image contained in the data stream as an RGB
	image. A stream containing more than one image must support
	the decoding of multiple images for this method to be
	successful. If this method fails to obtain the image (for
	whatever reason) the method returns a image containing a "broken
	image" icon.
    */
    public Image getImage() {
        return(Toolkit.getDefaultToolkit().createImage(getImageProducer()));
    }
	
    /** Returns the next image contained in the data stream as an
	ImageProducer. This method is equivalent to calling
	getImageProducer(0).  A stream might contain more than one
	image, so it is necessary to use getImage(int i),
	getImageProducer(int i), or getJimiImage(int i) and not just
	this method to obtain a whole image stream.
    */
    public ImageProducer getImageProducer() {
        // Requests index 0. Any JimiException becomes the fallback producer.
        try {
                return(getImageProducer(0));
        } catch (JimiException e) {
			return Toolkit.getDefaultToolkit().getImage("X#jimi#X").getSource();
        }
    }
	
    /** Returns the next image contained in the data stream as an
        Object implementing the JimiImage interface. A stream might
        contain more than one image, so it is necessary to use
        getJimiImage(int i) and not just this method to obtain a whole
        image stream.
    */
    public JimiImage getJimiImage() {
        JimiImage img = null;
        try {
            img = getJimiImage(0);
        } catch (JimiException e) {
            // On failure, returns an empty builder marked aborted rather than null.
            img = new ImageBuilder(storage);
            img.setAborted(true);
        }
        return(img);
    }
	
    /** Return an enumeration of RGB Images based on the
        Enumeration interface. Successive calls to nextElement()
        retrieve successive images in the stream. If an error occurs
        the enumeration stops, so take care when calling
        multiple-image producing methods in the presence of
        invalid/corrupt data.
		
        @see java.util.Enumeration
    */
    public Enumeration getImageEnumeration() {
        return new ImageEnumeration(this,ImageEnumeration.TYPE_IMAGE);
    }
	
    /** Return an enumeration of ImageProducer objects based on the
        Enumeration interface. Successive calls to nextElement()
        retrieve successive images in the stream. If an error occurs
        the enumeration stops, so take care when calling
        multiple-image producing methods in the presence of
        invalid/corrupt data.

        @see java.util.Enumeration
     */	
    public Enumeration getImageProducerEnumeration() {
        return new ImageEnumeration(this,ImageEnumeration.TYPE_PRODUCER);
    }
	
    /** Return an enumeration of objects implementing the JimiImage
        interface based on the Enumeration interface. Successive calls
        to nextElement() retrieve successive images in the stream. If
        an error occurs the enumeration stops, so take care when
        calling multiple-image producing methods in the presence of
        invalid/corrupt data.

        @see java.util.Enumeration
     */
    public Enumeration getJimiImageEnumeration() {
        return new ImageEnumeration(this,ImageEnumeration.TYPE_JIMI_IMAGE);
    }
	
    /** Returns an RGB image decoded from the data stream. The actual
        image is indicated by an index, which is 0 based.  Calling
        this method successively with increasing index values will be
        more efficient that repeatedly calling this method with
        varying index values. In addition calling this method with an
        index value greater than those obtained by calling
        getNumberOfImages() should yield a NoImageAvailException
        exception.

        @param i
          The 0 based index of the image to be retrieved.
     */
    public Image getImage(int i) throws JimiException {
        return(Toolkit.getDefaultToolkit().createImage(getImageProducer(i)));
    }
	
    /** Returns an object implementing JimiImage decoded from the data
        stream. The actual image is indicated by an index, which is 0
        based.  Calling this method successively with increasing index
        values will be more efficient that repeatedly calling this
        method with varying index values. In addition calling this
        method with an index value greater than those obtained by
        calling getNumberOfImages() should yield a NoImageAvailException
        exception.

        @param i
          The 0 based index of the image to be retrieved.
     */
    public JimiImage getJimiImage(int i) throws JimiException {
        // A JimiImageProducer is run here so its JimiImage is filled in. Any other producer, such
        // as one from the toolkit path, is copied through an ImageBuilder.
        JimiImage result = null;
        ImageProducer producer = getImageProducer(i);
        if (producer instanceof JimiImageProducer) {
            ((JimiImageProducer)producer).startProducing();
            result = ((JimiImageProducer)producer).getJimiImage();
        } else {
            try {
                result = new ImageBuilder(storage).createPreparedFromProducer(producer);
            } catch (JimiException e) {
                result = new ImageBuilder(storage);
                result.setAborted(true);
            }
        }
        return(result);
    }

    /** Returns an ImageProducer for an image decoded from the data
        stream. The actual image is indicated by an index, which is 0
        based.  Calling this method successively with increasing index
        values will be more efficient that repeatedly calling this
        method with varying index values. In addition calling this
        method with an index value greater than those obtained by
        calling getNumberOfImages() should yield a NoImageAvailException
        exception.
		
        @param i
          The 0 based index of the image to be retrieved.
     */
    public ImageProducer getImageProducer(int i) throws JimiException {
        // Unchecked exception, so callers catching only JimiException will not see it.
        if(!hasSource) throw new IllegalArgumentException("No data source for images set");
		
        // The previous producer shares the decoder, so it must stop before the decoder is moved.
        if (activeProducer!=null)
            activeProducer.stopProducing();

        // feature flag 1: decoder supports multiple images
        if(i>0) {
            // Index 0 is allowed for any decoder. Higher indexes need feature flag 1.
            if( (decoder.getFeatureFlags() & 1) ==0)
                throw new JimiException("not a multiple image decoder");
        }

        // Compare index to index of last image we got
        if(i<imageIndex && !canRewind)
            throw new NoImageAvailException("Cannot backup on data source");

        // Going back, or nothing read yet: (re)open the source
        if(i<imageIndex || imageIndex==0) {
            // These formats bypass the decoder and are loaded by the AWT toolkit, so imageIndex is
            // not advanced.
            if(decoder instanceof DirectImageReader) {
                if(fileName!=null)
                    return(Toolkit.getDefaultToolkit().getImage(fileName).getSource());
                if(url!=null)
                    return Toolkit.getDefaultToolkit().getImage(url).getSource();
                if(inputStream!=null)
                    return(loadProducerFromStream(inputStream));
            }
            // openSource resets imageIndex to 0. For example, after image 2 (imageIndex 3), a
            // request for 1 reopens, skips one image and ends with imageIndex 2.
            decoder.initDecoder(openSource(),new ImageBuilder(storage));
            sourceReady = false;
        }

        while(i!=imageIndex) skipImage();
		
        // Set by nextProducer on failure and never cleared, so every later request fails.
        if(decodeError) throw new NoImageAvailException("Error occurred in image retrieval");
		
        // reader status 8: another image follows
        if( (decoder.getFeatureFlags() & 1)!=0 )
            if( (decoder.getReaderStatus() & 8)!=0 );
            else
                throw new NoImageAvailException("No more images to retreive");

        // Counted before startImage, so imageIndex is the number of images consumed, including
        // this one.
        imageIndex++;
		
        decoder.setTarget(new ImageBuilder(storage));
        return(nextProducer());
		
    }

    /**
     * Advances past one image. It needs reader status 8, meaning another image follows.
     */
    private void skipImage() throws JimiException {
        if (activeProducer!=null)
            activeProducer.stopProducing();

        if((decoder.getFeatureFlags() & 1)!=0) {
            if( (decoder.getReaderStatus() & 8)!=0 ) {
				
                decoder.skipNextImage();
                imageIndex++;
				
                return;
            } else throw new NoImageAvailException("No more images to retreive");
        }
    }

    /**
     * Only streams this reader opened are closed.
     */
    private void closeOpenedStream() throws IOException {
        if (this.openedStream != null) {
            this.openedStream.close();
            this.openedStream = null;
        }
    }

    /**
     * For a caller's stream, reset returns to the mark set in setSource. Without mark support, the
     * stream is returned at its current position.
     */
    private InputStream openSource() throws JimiException {
        try {
            closeOpenedStream();
            sourceReady=true;
            imageIndex=0;
            if(fileName!=null) {
                this.openedStream = new FileInputStream(fileName);
                return this.openedStream;
            } else if(url!=null) {
                this.openedStream = url.openStream();
                return this.openedStream;
            } else {
                if(canRewind)
                    inputStream.reset();
                return inputStream;
            }
        } catch (IOException e){
            throw new JimiException("IOException");
        }
    }

    /**
     * Blocks until the header image reports a non-negative width and height. An interruption
     * becomes a JimiException.
     */
    public Dimension getSize() throws JimiException {
        try {
            JimiImage headerImage = decoder.getDecodedImage();
            while(headerImage.getWidth()<0 || headerImage.getHeight()<0)
                headerImage.waitForChange();
            return new Dimension(headerImage.getWidth(),headerImage.getHeight());
        } catch (InterruptedException e) {
            throw new JimiException(e.getMessage());
        }
    }
	
    /**
     * In blocking mode the producer runs to completion before it is returned. Otherwise it is
     * remembered, so the next request can stop it.
     */
    ImageProducer nextProducer() {
        activeProducer = null;
        try {
            JimiImageProducer result = new JimiImageProducer(decoder);

            if (blocking) {
                result.startProducing();
                result.stopProducing();
            } else
                activeProducer=result;

            return(result);
		
        } catch (JimiException e){
            decodeError=true;
            return(Toolkit.getDefaultToolkit().getImage("X#jimi#X").getSource());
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
	
    /** Returns an estimate of the number of images contained in the data stream. Jimi does
        not always accurately predict the number of images in a stream, though in most cases
        this number should be accurate.
	
        @return the number of images in the stream. */
	
    public int getNumberOfImages(){
        // An estimate from the decoder. It may differ from the number of images actually present.
        return decoder.getNumFrames();
    }
	
    public void setStorage(ImageDataFactory factory) {
        storage = factory;
    }

    private static ImageProducer loadProducerFromPath(String filepath) {
        return Toolkit.getDefaultToolkit().getImage(filepath).getSource();
    }
	
    private static ImageProducer loadProducerFromUrl(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url).getSource();
    }
	
    /**
     * Read chunk size: 10 * 1024 = 10240 bytes.
     */
    protected static final int bufferSize = 10 * 1024;
    /**
     * Reads the whole stream into memory, because the toolkit needs a byte array. The stream is
     * not closed, and a read error gives the fallback producer.
     */
    private static ImageProducer loadProducerFromStream(InputStream stream) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] imageData = new byte[bufferSize];
            int bytesRead;
		
            while((bytesRead = stream.read(imageData)) != -1)
                buffer.write(imageData, 0, bytesRead);
			
            byte[] imageBytes = buffer.toByteArray();
            return Toolkit.getDefaultToolkit().createImage(imageBytes)
                .getSource();
        } catch(IOException e) {
            return Toolkit.getDefaultToolkit().getImage("X#jimi#X")
                .getSource();
        }
    }
	
}
