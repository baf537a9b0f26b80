package com.cylelia.jimi;

import com.cylelia.jimi.util.ColorModelUtil;
import com.cylelia.jimi.PixelTracker;
import com.cylelia.util.PropertyHolder;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**
 * implementation of a JimiImage.
 * this implements the JimiImage producer/consumer interface, with the
 * backing store created by createImplementation().
 */
public class ImageBuilder extends PropertyHolder implements JimiImage {

	/** image info: width */
	private int width;

	/** image info: height */
	private int height;

	/** image info: colour model */
	private ColorModel colorModel;

	/** process on RGB always, regardless of the image source colour model being different */
	boolean useDefaultModel;

	boolean grayModel;
	transient ColorModel defaultModel;

	/**
	 * Null until setDimensions runs. hasRow, hasRegion, getBounds, startLoading and setRowHint use
	 * it directly, so they need the dimensions set first.
	 */
	PixelTracker pixelTracker;
	/**
	 * errored and aborted end any wait in loadRow/loadRegion with an exception; their setters call
	 * notifyAll so blocked threads re-check them.
	 */
	boolean errored = false;
	boolean aborted = false;
	boolean tracking = false;
	ImageData implementation;
	ImageDataFactory factory;

	/**
	 * create an empty image.
	 */
	public ImageBuilder( ImageDataFactory fact ) {
		// A null factory falls back to in-memory storage.
		if( fact == null )
			factory = new MemoryImplementationFactory();
		else factory = fact;
		// -1 sizes and a null model mean "not known yet"; startDelivery blocks until all are set.
		width = -1;
		height = -1;
		colorModel = null;
	}

	/**
	 * Sets the flag that makes loadRow and loadRegion throw "Error"; notifyAll wakes threads
	 * already blocked there.
	 */
	public synchronized void setAborted( boolean err ) {
		errored = err;
		notifyAll();
	}

	public final synchronized boolean isAborted() {
		return errored;
	}

	/**
	 * Sets the flag that makes pending loadRow and loadRegion calls throw "Abort".
	 */
	public synchronized void setDone( boolean done ) {
		this.aborted = done;
		notifyAll();
	}

	public final synchronized boolean isDone() {
		return aborted;
	}

	/**
	 * While on, getColorModel reports the RGB default instead of the stored model; the stored
	 * model and grayModel are kept unchanged.
	 */
	public synchronized void setForceRgb( boolean on ) {
		this.useDefaultModel = on;
		defaultModel = ColorModel.getRGBdefault();
		notifyAll();
	}

	public final synchronized boolean isForceRgb() {
		return useDefaultModel;
	}

	/**
	 * notifyAll releases startDelivery, which waits for a non-null model.
	 */
	public synchronized void setColorModel( ColorModel model ) {
		this.colorModel = model;
		grayModel = ColorModelUtil.isGrayscale( colorModel );
		notifyAll();
	}

	public final synchronized ColorModel getColorModel() {
		if( useDefaultModel ) return defaultModel;
		else return colorModel;
	}

	/**
	 * A new tracker is made on every call, so rows marked before a size change are forgotten.
	 */
	public synchronized void setDimensions( int w, int h ) {
		this.width = w;
		this.height = h;
		pixelTracker = new PixelTracker( w, h );
		notifyAll();
	}

	public final synchronized int getWidth() { return width; }

	public final synchronized int getHeight() { return height; }

	/**
	 * fetch entire image.
	 * @see com.cylelia.jimi.JimiImage#getImage()
	 */
	public synchronized Image getImage() throws JimiException {
		// getImageProducer blocks in startDelivery until model, size and storage exist.
		return Toolkit.getDefaultToolkit().createImage( getImageProducer() );
	}

	public void initProducer( ImageProducer prod ) throws JimiException {
		// The producer is read twice: once into a separate image just to learn size and model,
		// then again by setProducer to fill this image's own storage.
		JimiImage copy = createFromProducer( prod );

		// copy image details across to our defaults.
		setDimensions( copy.getWidth(), copy.getHeight() );
		setColorModel( copy.getColorModel() );
		// Fresh storage is assigned here because allocatePixels() only creates one when none exists and
		// would otherwise keep storage built for an older size or model.
		implementation = createImplementation();

		// prepare storage and set pixel source as producer.
		setProducer( prod );
	}

	/**
	 * syncronise with destination image, storing width, height, colour model
	 * and pixels for later retrieval.
	 * @see com.cylelia.jimi.JimiImage#setImage(Image)
	 */
	public synchronized void setImage( Image img ) throws JimiException {
		initProducer( img.getSource() );
	}

	public void setProducer( ImageProducer prod ) throws JimiException {
		// Pixels are allocated before grabbing so the grabber has somewhere to write.
		allocatePixels();
		ImageGrabber in = new ImageGrabber( prod, this, false );

		try {
			in.grabPixels( 0L );
		}
		catch ( InterruptedException ie ) {
			throw new JimiException( "interrupted exception on grabPixels()" );
		}

		// grabbing was aborted.
		if( ( in.getStatus() & ImageObserver.ABORT ) != 0 ) throw new JimiException( "ABORT on grabPixels()" );
	}

	/**
	 * Returns on any notifyAll from the setters, not only the wanted change; callers must re-check
	 * their condition in a loop.
	 */
	public synchronized void waitForChange() throws InterruptedException {
		wait();
	}

	/**
	 * While off, setRowHint and setRegionHint record no progress.
	 */
	public synchronized void setStarted( boolean on ) {
		tracking = on;
	}

	public synchronized void startLoading() {
		pixelTracker.reset();
	}

	public synchronized void setRowHint( int y ) {
		if( tracking ) {
			pixelTracker.markRow( y );
			notifyAll();
		}
	}

	/**
	 * Marks the whole image as loaded, which releases every waiter in loadRow and loadRegion.
	 */
	public synchronized void markLoaded() {
		setStarted( true );
		setRegionHint( 0, 0, getWidth(), getHeight() );
	}

	public synchronized void setRegionHint( int x, int y, int w, int h ) {
		if( tracking ) {
			pixelTracker.markRegion( x, y, w, h );
			notifyAll();
		}
	}

	public synchronized void loadRow( int y ) throws JimiException {
		try {
			// A null tracker means dimensions are not set yet. The loop re-checks after every
			// wake-up and leaves only when the row is marked, or by throwing on error, abort or
			// interrupt.
			while( ( pixelTracker == null ) || ( !pixelTracker.isRowMarked( y ) ) ) {
				if( errored ) throw new JimiException( "Error" );
				if( aborted ) throw new JimiException( "Abort" );
				wait();
			}
		}
		catch ( InterruptedException ie ) {
			throw new JimiException( "wait() interrupted" );
		}
	}

	public synchronized boolean hasRow( int y ) {
		return pixelTracker.isRowMarked( y );
	}

	public synchronized void loadRegion( int x, int y, int w, int h ) throws JimiException {
		try {
			while( ( pixelTracker == null ) || ( !pixelTracker.isRegionMarked( x, y, w, h ) ) ) {
				if( errored ) throw new JimiException( "Error" );
				if( aborted ) throw new JimiException( "Abort" );
				wait();
			}
		}
		catch ( InterruptedException ie ) {
			throw new JimiException( "wait() interrupted" );
		}
	}

	public synchronized boolean hasRegion( int x, int y, int w, int h ) {
		return pixelTracker.isRegionMarked( x, y, w, h );
	}

	public synchronized Rectangle getBounds() {
		return pixelTracker.getBounds();
	}

	/**
	 * Negative origins are rejected outright; other overhang is trimmed. E.g. in a 100x50 image,
	 * (90,40,20,20) clips to (90,40,10,10), while (120,0,5,5) has no overlap and throws.
	 */
	public Rectangle clipRegion( int x, int y, int w, int h ) throws JimiException {
		if( ( x < 0 ) || ( y < 0 ) ) throw new JimiException( "area not in image" );
		Rectangle clipped = new Rectangle( 0, 0, width, height ).intersection( new Rectangle( x, y, w, h ) );
		if( ( clipped.width <= 0 ) || ( clipped.height <= 0 ) ) throw new JimiException( "writing to area not in image" );
		return clipped;
	}

	public ImageData createImplementation() throws JimiException {
		// Storage is built from the stored width, height and colorModel, not the RGB default, so
		// those must be set first.
		Jimi.verifyKey();
		return factory.createImageData( this, width, height, colorModel );
	}

	/**
	 * create empty image with dimensions and colour model.
	 * "empty image" does not have area allocated.
	 */
	public JimiImage createEmpty( int width, int height, ColorModel model ) throws JimiException {
		// A width or height of 0 passes this check; createRgbEmpty relies on that.
		if( ( model == null ) || ( width < 0 ) || ( height < 0 ) )
			throw new JimiException( "insufficient image details" );
		// The new image shares this builder's factory, so it gets the same kind of storage.
		ImageBuilder ij = new ImageBuilder( factory );
		ij.setDimensions( width, height );
		ij.setColorModel( model );

		// Storage is created but its pixels are not allocated; createEmptyPrepared adds that step.
		ij.implementation = ij.createImplementation();

		return ij;
	}

	/**
	 * empty image that has an area already allocated.
	 */
	public JimiImage createEmptyPrepared( int width, int height, ColorModel model ) throws JimiException {
		JimiImage empty = createEmpty( width, height, model );
		empty.allocatePixels();
		return empty;
	}

	public JimiImage createFrame() throws JimiException {
		return new ImageBuilder( factory );
	}

	/**
	 * create interim image from img.
	 */
	public JimiImage createFromImage( Image img ) throws JimiException {
		return createFromProducer( img.getSource() );
	}

	/**
	 * create prepared interim image from img.getSource().
	 */
	public JimiImage createPreparedFromImage( Image img ) throws JimiException {
		return createPreparedFromProducer( img.getSource() );
	}

	/**
	 * create an image from a producer.
	 */
	public JimiImage createFromProducer( ImageProducer producer ) throws JimiException {
		ImageGrabber grabber = new ImageGrabber( producer, false );

		try {
			grabber.grabPixels();
			// An ABORT status becomes an exception, so callers never get a partly grabbed image.
			if( ( grabber.getStatus() & ImageObserver.ABORT ) != 0 )
				throw new JimiException( "ABORT" );
			return grabber.getJimiImage();
		}
		catch ( InterruptedException ie ) {
			throw new JimiException( "interrupted exception" );
		}
	}

	public JimiImage createPreparedFromProducer( ImageProducer producer ) throws JimiException {
		JimiImage ret = createFromProducer( producer );
		// setProducer grabs the pixels a second time, into the returned image's own storage.
		ret.setProducer( producer );
		return ret;
	}

	/**
	 * prepared empty RGB image, flagged as aborted.
	 */
	public JimiImage createRgbEmpty() throws JimiException {
		// A 0x0 prepared image flagged in error, so any loadRow or loadRegion on it throws at once
		// instead of waiting.
		JimiImage ret = createEmptyPrepared( 0, 0, ColorModel.getRGBdefault() );
		ret.setAborted( true );
		return ret;
	}

	// actual implementation calls

	private void checkImplementation() throws JimiException {
		// Every storage call passes through here, so using pixels before createEmpty, allocatePixels,
		// setData or initProducer gives "implementation unset" rather than a
		// NullPointerException.
		if( implementation == null ) throw new JimiException( "implementation unset" );
	}

	/**
	 * wait until colour model, dimensions and storage are set.
	 * @see #getImageProducer()
	 */
	public synchronized void startDelivery() throws JimiException {
		try {
			// All four values are needed by getImageProducer. On interrupt the image is flagged,
			// so other threads waiting in loadRow or loadRegion fail too.
			while( ( getColorModel() == null ) || ( getWidth() < 0 ) || ( getHeight() < 0 ) || ( implementation == null ) )
				waitForChange();
		}
		catch ( InterruptedException ie ) {
			setAborted( true );
			throw new JimiException( "Interrupted waiting for Storage" );
		}
	}

	/**
	 * prepare storage/implementation for image.
	 * @see com.cylelia.jimi.JimiImage#allocatePixels()
	 */
	public synchronized void allocatePixels() throws JimiException {
		// Storage is created only once; later calls reuse it even if the dimensions have since
		// changed. notifyAll releases startDelivery, which waits for storage.
		if( implementation == null ) implementation = createImplementation();
		implementation.allocatePixels();
		notifyAll();
	}

	/**
	 * prepare using the supplied object.
	 */
	public synchronized void setData( Object data ) throws JimiException {
		if( implementation == null ) implementation = createImplementation();
		implementation.setData( data );
		notifyAll();
	}

	public synchronized ImageProducer getImageProducer() throws JimiException {
		startDelivery();
		return implementation.getImageProducer();
	}

	public synchronized void setRegion( int channel, int x, int y, int w, int h, byte[] buffer, int offset, int scansize ) throws JimiException {
		checkImplementation();
		implementation.setRegion( channel, x, y, w, h, buffer, offset, scansize );
	}

	public synchronized void setRegionInts( int x, int y, int w, int h, int[] buffer, int offset, int scansize ) throws JimiException {
		checkImplementation();
		implementation.setRegionInts( x, y, w, h, buffer, offset, scansize );
	}

	public synchronized void setRow( int channel, int y, byte[] buffer, int offset, int width ) throws JimiException {
		checkImplementation();
		implementation.setRow( channel, y, buffer, offset, width );
	}

	public synchronized void setRowBytes( int channel, int y, byte[] buffer ) throws JimiException {
		checkImplementation();
		// The whole buffer, from offset 0, is used as the row data.
		implementation.setRow( channel, y, buffer, 0, buffer.length );
	}

	public void copyRow( int y, byte[] buffer ) throws JimiException {
		checkImplementation();
		implementation.copyRow( y, buffer );
	}

	public void copyRowSegment( int y, byte[] buffer, int offset, int length ) throws JimiException {
		checkImplementation();
		implementation.copyRowSegment( y, buffer, offset, length );
	}

	public synchronized void setRowInts( int y, int[] buffer ) throws JimiException {
		checkImplementation();
		implementation.setRowInts( y, buffer );
	}

	public synchronized void fill( long pixel ) throws JimiException {
		checkImplementation();
		implementation.fill( pixel );
	}

	public void setPixel( int x, int y, long pixel ) throws JimiException {
		checkImplementation();
		implementation.setPixel( x, y, pixel );
	}

	public void getRegion( int channel, int x, int y, int width, int height, byte[] buffer, int offset, int scansize ) throws JimiException {
		checkImplementation();
		implementation.getRegion( channel, x, y, width, height, buffer, offset, scansize );
	}

	public void getRegionInts( int channel, int x, int y, int width, int[] buffer, int offset, int scansize ) throws JimiException {
		checkImplementation();
		implementation.getRegionInts( channel, x, y, width, buffer, offset, scansize );
	}

	public synchronized void getRow( int channel, int y, byte[] buffer, int offset ) throws JimiException {
		checkImplementation();
		implementation.getRow( channel, y, buffer, offset );
	}

	public synchronized void getRowRgb( int y, byte[] rgb, int offset ) throws JimiException {
		checkImplementation();
		implementation.getRowRgb( y, rgb, offset );
	}

	public synchronized void getRowRgba( int y, byte[] rgba, int offset ) throws JimiException {
		checkImplementation();
		implementation.getRowRgba( y, rgba, offset );
	}

	public synchronized void getRowInts( int y, int[] rgb, int offset ) throws JimiException {
		checkImplementation();
		implementation.getRowInts( y, rgb, offset );
	}

	public long getPixel( int x, int y ) throws JimiException {
		checkImplementation();
		return implementation.getPixel( x, y );
	}

	/**
	 * get the transparency state of the pixels.
	 */
	public synchronized int getTransparencyState() throws JimiException {
		checkImplementation();
		return implementation.getTransparencyState();
	}

	public synchronized int deliverRow( int y, ImageConsumer ic ) throws JimiException {
		checkImplementation();
		return implementation.deliverRow( y, ic );
	}

	public void deliverRows( int fromY, int toY, ImageConsumer ic ) throws JimiException {
		checkImplementation();
		implementation.deliverRows( fromY, toY, ic );
	}

	public synchronized boolean hasPixels() throws JimiException {
		checkImplementation();
		return implementation.hasPixels();
	}

	/**
	 * Returns the field itself, not a copy, so changes by the caller affect this image.
	 */
	public Hashtable getImageProperties() { return properties; }

}
