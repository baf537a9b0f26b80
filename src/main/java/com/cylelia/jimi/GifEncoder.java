package com.cylelia.jimi;

import com.cylelia.jimi.util.ByteWriter;
import com.cylelia.jimi.util.LzwEncoder;

import java.awt.image.IndexColorModel;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes out GIF files
 * 
 * current version only supports
 * <ul>
 * <li>Multi GIF files of size upto uint16x2</li>
 * 
 * <li>Multi GIF Encoding supports only fixed frame delay</li>
 * </ul>
 */

public class GifEncoder extends ImageEncoder {

	// Block separators
	static final byte IMAGE_SEPARATOR = 44;
	static final byte EXTENSION_INTRODUCER = 33;
	static final byte GRAPHIC_CONTROL_LABEL = -7;
	static final byte COMMENT_LABEL = -2;
	static final byte APPLICATION_LABEL = -1;
	static final byte PLAIN_TEXT_LABEL = 1;
	static final byte TRAILER = 59;

	// packed fields for screen descriptor
	static final int SIZE_MASK = 7;
	static final int SORT_FLAG = 8;
	static final int COLOR_RESOLUTION_MASK = 112;
	static final int GLOBAL_TABLE_FLAG = 128;

	// packed fields for image descriptor
	static final int LOCAL_TABLE_FLAG = 128;
	static final int INTERLACE_FLAG = 64;
	static final int SORT_FLAG_BIT = 32;
	static final int BITS_PER_PIXEL_MASK = 24;
	static final int PACKED_SIZE_MASK = 7;

	// header
	static final String GIF_SIGNATURE = "GIF";
	static final String VERSION_87A = "87a";
	static final String VERSION_89A = "89a";

	// Local variables
	private int status;
	OutputStream outputStream;
	ByteWriter dataOutput;
	boolean firstImage;
	JimiImage imageSource;
	int numberOfImages;
	int imagesWritten;
	int imageWidth;
	int imageHeight;
	int bitsPerPixel;
	int colorCount;
	FrameDiffer frameDiffer;
	protected int loopCount = 1;
	public static int TRANSPARENT_FLAG = 1;
	public static int USER_INPUT_FLAG = 2;
	public static int DISPOSAL_MASK = 28;
	public static int RESERVED_MASK = 224;
	public static int DISPOSAL_NONE = 0;
	public static int DISPOSAL_DO_NOT_DISPOSE = 1;
	public static int DISPOSAL_RESTORE_BACKGROUND = 2;
	public static int DISPOSAL_RESTORE_PREVIOUS = 4;

	// Local Options
	boolean interlaced;
	int transparentIndex;
	int imageDelay;
	boolean localColorTable;

	/**
	 * Class Constructor
	 */
	public GifEncoder() {
		try {
			setTransparentIndex(-1);
		} catch (InvalidOptionException i) {
		}
		try {
			setInterlaced(false);
		} catch (InvalidOptionException i) {
		}
		setLocalColorTable(false);
		try {
			setImageDelay(-1);
		} catch (InvalidOptionException i) {
		}
	}

	/**
	 * Sets the next frame to be written.
	 */
	public void writeFrame(JimiImage image) {
		// buffer this frame for driveEncoder()
		imageSource = image;
	}

	/**
	 * Initialises the encoder.
	 * 
	 * @param out
	 *          All data is written to the destination stream
	 * @param image
	 *          Image to be written to file
	 * @throws JimiException
	 *           if the image does not have an IndexColorModel
	 */
	public void encode(OutputStream out, JimiImage image) throws JimiException {
		if (image.getColorModel() instanceof IndexColorModel) {
			status = 4;
			outputStream = out;
			dataOutput = new ByteWriter(new BufferedOutputStream(outputStream));
			firstImage = true;
			numberOfImages = -1;
			imagesWritten = 0;
		}

		else throw new JimiException("GIFEncoder only encodes palette images");
	}

	/** 
	 * Writes the current image to the stream, and the trailer once all images
	 * have been written. The image to be written after the first is buffered by
	 * writeFrame(JimiImage image)
	 * 
	 * @return always false.
	 * @throws JimiException
	 */

	public boolean driveEncoder() throws JimiException {
		int[] diffRegion;
		JimiImage image;

		if (numberOfImages == -1) throw new IllegalArgumentException(
		    "setNumberOfImages() must be called before driveEncoder()");

		image = getJimiImage();
		try {
			if (firstImage) {
				writeHeader(dataOutput, image);
				writeFrame(dataOutput, 0, 0, image);
				firstImage = false;
				imagesWritten++;

				if (numberOfImages > 1) {
					diffRegion = new int[2];
					frameDiffer = new FrameDiffer(imageWidth, imageHeight);
					frameDiffer.computeDifference(image, diffRegion);
				}
			}

			else {
				diffRegion = new int[2];
				image = frameDiffer.computeDifference(imageSource, diffRegion);
				image.markLoaded();
				writeFrame(dataOutput, diffRegion[0], diffRegion[1], image);
				imagesWritten++;
			}

			if (imagesWritten == numberOfImages) {
				writeTrailer(dataOutput);
				dataOutput.flush();
				status |= 2; // finished
			}
		}

		catch (IOException e) {
			status |= 1; // error
		}

		return false;
	}

	/**
	 * Releases encoder resources.
	 * 
	 * @throws JimiException
	 */
	public void reset() throws JimiException {
		outputStream = null;
		dataOutput = null;
		super.reset();
	}

	/**
	 * Returns the encoder status flags.
	 * 
	 * @return int encoder state
	 */
	public int getEncoderStatus() {
		return status;
	}

	/**
	 * Set the number of images for this output encoder.
	 * 
	 * @param count
	 *          The number of expected images
	 */
	public void setNumberOfImages(int count) {
		numberOfImages = count;
	}

	public int getFeatureFlags() {
		return 1;
	}

	/**
	 * Retrieve encoder options.
	 * 
	 * @return ImageOptions the options object.
	 */

	public ImageOptions getOptions() {
		return new GifOptions(this);
	}

	/*
	 * Private Methods
	 * 
	 * The rest of this source code deals with writing out the GIF sections.
	 * Header, graphic control extension, image descriptor, and the raster data are
	 * all written here.
	 */

	void writeHeader(ByteWriter output, JimiImage image)
	    throws JimiException, IOException {

		IndexColorModel imageColorModel = (IndexColorModel) image.getColorModel();
		int numberOfColors = imageColorModel.getMapSize();
		int numberOfBits = bitsFor(numberOfColors);

		output.write(GIF_SIGNATURE.getBytes());
		output.write(VERSION_89A.getBytes());

		imageWidth = image.getWidth();
		imageHeight = image.getHeight();
		bitsPerPixel = numberOfBits;
		colorCount = numberOfColors;

		writeLogicalScreenDescriptor(imageWidth, imageHeight, numberOfBits,
		    numberOfColors);

		if (hasLocalColorTable() == false) writeColorTable(imageColorModel,
		    numberOfBits);

		// write Netscape loop extension here
		writeLoopExtension();
	}

	void writeFrame(ByteWriter out, int xOffset, int yOffset, JimiImage image)
	    throws JimiException, IOException {

		if (!(image.getColorModel() instanceof IndexColorModel)) throw new JimiException(
		    "Image must be IndexColorModel");

		IndexColorModel imageColorModel = (IndexColorModel) image.getColorModel();
		int numberOfBits = bitsFor(imageColorModel.getMapSize());
		int width = image.getWidth();
		int height = image.getHeight();
		int initialCodeSize;

		if ((width > imageWidth) || (height > imageHeight))
			throw new JimiException("all images in multi image gif must be same size");

		writeGraphicControlExtension(getTransparentIndex(), getImageDelay());
		writeImageDescriptor(xOffset, yOffset, width, height, IMAGE_SEPARATOR,
		    numberOfBits);

		if (hasLocalColorTable()) writeColorTable(imageColorModel, numberOfBits);

		initialCodeSize = numberOfBits;
		if (initialCodeSize == 1) // with just 2 colors
			initialCodeSize++; // need a minimum of 2 LZW bits

		out.writeByte(initialCodeSize);
		writeImageData(out, initialCodeSize, image);
		out.writeByte(0); // block terminator
	}

	void writeTrailer(ByteWriter out) throws JimiException, IOException {
		out.writeByte(TRAILER);
	}

	void writeImageData(OutputStream outputStream, int initialCodeSize,
	    JimiImage image) throws JimiException, IOException {

		int line;
		int width = image.getWidth();
		int height = image.getHeight();

		byte[] pixels = new byte[width];
		LzwEncoder encoder = new LzwEncoder(outputStream, initialCodeSize, false);

		if (isInterlaced()) {
			for (line = 0; line < height; line += 8) {
				image.getRow(0, line, pixels, 0);
				encoder.writeRow(pixels);
			}

			for (line = 4; line < height; line += 8) {
				image.getRow(0, line, pixels, 0);
				encoder.writeRow(pixels);
			}

			for (line = 2; line < height; line += 4) {
				image.getRow(0, line, pixels, 0);
				encoder.writeRow(pixels);
			}

			for (line = 1; line < height; line = line + 2) {
				image.getRow(0, line, pixels, 0);
				encoder.writeRow(pixels);
			}
		}

		else {
			for (line = 0; line < height; line++) {
				image.getRow(0, line, pixels, 0);
				encoder.writeRow(pixels);
			}
		}

		encoder.finishEncoding();
	}

	void writeLogicalScreenDescriptor(int imageWidth, int imageHeight,
	    int numberOfBits, int numberOfColors) throws IOException {

		dataOutput.writeShort(imageWidth);
		dataOutput.writeShort(imageHeight);
		byte packedFields = 0;
		packedFields |= numberOfBits - 1;
		packedFields |= COLOR_RESOLUTION_MASK;
		if (hasLocalColorTable() == false) packedFields |= GLOBAL_TABLE_FLAG;
		dataOutput.writeByte(packedFields); // packed fields
		dataOutput.writeByte(0); // background color index
		dataOutput.writeByte(0); // pixel aspect ratio
	}

	void writeImageDescriptor(int xOffset, int yOffset, int width, int height,
	    byte intro, int numberOfBits) throws IOException {

		dataOutput.writeByte(intro);
		dataOutput.writeShort(xOffset);
		dataOutput.writeShort(yOffset);
		dataOutput.writeShort(width);
		dataOutput.writeShort(height);

		byte packedFields = 0;
		if (isInterlaced()) packedFields |= INTERLACE_FLAG;
		if (hasLocalColorTable()) {
			packedFields |= LOCAL_TABLE_FLAG;
			packedFields |= numberOfBits - 1;
		}
		dataOutput.writeByte(packedFields); // packed fields
	}

	void writeColorTable(IndexColorModel imageColorModel, int numberOfBits)
	    throws IOException {

		int numberOfColors = imageColorModel.getMapSize();
		int unusedEntries = (1 << numberOfBits) - numberOfColors;
		byte[] reds = new byte[numberOfColors];
		byte[] greens = new byte[numberOfColors];
		byte[] blues = new byte[numberOfColors];

		imageColorModel.getReds(reds);
		imageColorModel.getGreens(greens);
		imageColorModel.getBlues(blues);

		for (int i = 0; i < numberOfColors; i++) {
			dataOutput.writeByte(reds[i]);
			dataOutput.writeByte(greens[i]);
			dataOutput.writeByte(blues[i]);
		}

		while (--unusedEntries >= 0) {
			dataOutput.writeByte(0);
			dataOutput.writeByte(0);
			dataOutput.writeByte(0);
		}
	}

	void writeGraphicControlExtension(int _transparentIndex, int _imageDelay)
	    throws IOException {

		dataOutput.writeByte(EXTENSION_INTRODUCER);
		dataOutput.writeByte(GRAPHIC_CONTROL_LABEL);
		dataOutput.writeByte(4); // size

		byte packedFields = 0;

		if (_transparentIndex >= 0) packedFields |= TRANSPARENT_FLAG;

		packedFields |= 4; // disposal method: do not dispose

		dataOutput.writeByte(packedFields);

		if (_imageDelay > 0) dataOutput.writeShort(_imageDelay);
		else dataOutput.writeShort(0);

		if (_transparentIndex >= 0) dataOutput.writeByte(_transparentIndex);
		else dataOutput.writeByte(0);

		dataOutput.writeByte(0);
	}

	void writeLoopExtension() throws IOException {
		if (numberOfImages > 1) {
			if (loopCount > 0) {
				loopCount--;
				if (loopCount == 0) return;
			}
			dataOutput.write(EXTENSION_INTRODUCER);
			dataOutput.write(APPLICATION_LABEL);
			dataOutput.write(11);
			dataOutput.write("NETSCAPE2.0".getBytes());
			dataOutput.write(3);
			dataOutput.write(1);
			dataOutput.write(loopCount & 0xff);
			dataOutput.write((loopCount >> 8) & 0xff);
			dataOutput.write(0);
		}
	}

	/**
	 * Converts number of colors 2^n -> n bits
	 */
	static int bitsFor(int numberOfColors) {
		int numberOfBits = 1;
		if (numberOfColors-- == 0) return 0;
		while ((numberOfColors >>= 1) != 0)
			numberOfBits++;
		return numberOfBits;
	}

	/**
	 * Local Options
	 */

	/**
	 * Get Interlacing bit.
	 * 
	 * @return boolean Is image going to be interlaced?.
	 */
	public boolean isInterlaced() {
		return interlaced;
	}

	/**
	 * Set Interlacing bit.
	 * 
	 * @param _flag
	 *          set to true to have image interlaced.
	 * @throws InvalidOptionException
	 *           never thrown.
	 */
	public void setInterlaced(boolean _flag) throws InvalidOptionException {
		interlaced = _flag;
	}

	/**
	 * Get index of transparent color.
	 * 
	 * @return int Index of transparent color
	 */
	public int getTransparentIndex() {
		return transparentIndex;
	}

	/**
	 * Set index of transparent color.
	 * 
	 * @param _index
	 * @throws InvalidOptionException
	 */
	public void setTransparentIndex(int _index) throws InvalidOptionException {
		if ((_index < -1) || (_index > 255)) throw new InvalidOptionException(
		    "Invalid Transparency Color Index");
		transparentIndex = _index;
	}

	/**
	 * Get delay between frames in a GIF animation.
	 * 
	 * @return int Delay.
	 */
	public int getImageDelay() {
		return imageDelay;
	}

	/**
	 * Set Loop count
	 * 
	 * @param count
	 */
	public void setLoopCount(int count) {
		loopCount = count;
	}

	/**
	 * Set delay between frames in a GIF animation.
	 * 
	 * @param _value
	 *          Delay.
	 * @throws InvalidOptionException
	 *           if the value is outside -1 to 65536.
	 */
	public void setImageDelay(int _value) throws InvalidOptionException {
		if ((_value < -1) || (_value > 65536)) throw new InvalidOptionException(
		    "Image Delay value invalid " + _value);
		imageDelay = _value;
	}

	/**
	 * Get status of local color table flag.
	 * 
	 * @return boolean Local color table used ?.
	 */
	boolean hasLocalColorTable() {
		return localColorTable;
	}

	/**
	 * Set flag to use a local color table.
	 * 
	 * This option may be set to force write a Local color table for each frame
	 * (image).
	 * 
	 * @param bFlag
	 *          Set to true to use a local color table for each image in the
	 *          animation gif.
	 */
	public void setLocalColorTable(boolean bFlag) {
		localColorTable = bFlag;
	}
}
