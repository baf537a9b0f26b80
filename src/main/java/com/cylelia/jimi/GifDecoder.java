/*
 * Decodes a GIF stream one image per readNextFrame call. The header is parsed once, then
 * readBlocks walks the blocks, keeping graphic control and comment data until an image descriptor
 * arrives. That image's LZW pixels are decoded into a per-image frame, drawn onto a full-screen
 * canvas (pixelSink), and the whole canvas is copied into the target image. Header, canvas,
 * pending separator, comment, and the previous image's position and disposal persist between
 * calls, so initDecoder must run first and calls must stay in stream order.
 */
package com.cylelia.jimi;

import com.cylelia.jimi.util.ByteReader;
import com.cylelia.jimi.util.LzwDecoder;

import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes GIF images frame by frame.
 */
public class GifDecoder extends ImageDecoder {

	/**
	 * Stored as signed bytes so they compare directly with readByte results; a label above 127
	 * appears negative, for example -7 is unsigned 249.
	 */
	static final byte IMAGE_SEPARATOR = 44;
	static final byte EXTENSION_INTRODUCER = 33;
	static final byte GRAPHIC_CONTROL_LABEL = -7;
	static final byte COMMENT_LABEL = -2;
	static final byte APPLICATION_LABEL = -1;
	static final byte PLAIN_TEXT_LABEL = 1;
	static final byte TRAILER = 59;

	private JimiImage image;
	private InputStream input;
	private ByteReader blockReader;
	/**
	 * Bit 8 is set by initDecoder and cleared at the trailer or on any decoding error.
	 */
	private volatile int status;

	GifHeader header;
	GraphicControlExtension graphicControl;
	/**
	 * Set when a separator is read after an image has already been decoded; that byte is consumed,
	 * so the next readBlocks call acts as if it had read it again.
	 */
	boolean pendingImage;
	String comment;
	/**
	 * Canvas covering the whole logical screen, created on the first emitFrame and kept across
	 * images.
	 */
	JimiImage pixelSink;
	/**
	 * disposal and the four frame fields describe the previously drawn image, and applyDisposal
	 * uses them before the next image is drawn.
	 */
	int disposal;
	int frameX;
	int frameY;
	int frameWidth;
	int frameHeight;
	/**
	 * Canvas pixels under the last image, saved only when its disposal is restore-previous.
	 */
	byte[] previousPixels;
	int delay;

	/**
	 * Sets the InputStream and JimiImage for the decoder and resets its state.
	 */
	public void initDecoder(InputStream in, JimiImage target)
	    throws JimiException {
		input = in;
		blockReader = new ByteReader(new BufferedInputStream(input));
		image = target;
		status = 8;
		header = null;
		graphicControl = null;
		pendingImage = false;
		pixelSink = null;
	}

	/** 
	 * 
	 * Decodes next image frame
	 * 
	 * @return boolean always false
	 * @throws JimiException
	 */
	public synchronized boolean readNextFrame() throws JimiException {

		// Each call decodes at most one image. Both exception types clear the in-progress bit and
		// are rethrown with only the message kept.
		try {
			// try reading header
			if (header == null) header = new GifHeader(blockReader);

			// try reading image data
			readBlocks(blockReader, image);

			// if successful, close the image
			image.markLoaded();

			// update status
			status |= 6;
		}

		catch (IOException e) {
			// clear the in-progress flag
			status &= ~8;
			throw new JimiException(e.getMessage());
		} catch (JimiException e) {
			// clear the in-progress flag
			status &= ~8;
			throw new JimiException(e.getMessage());
		}

		// Returns false even after the trailer; callers must check getReaderStatus to learn when
		// the stream ends.
		return false;
	}

	/**
	 * Releases the stream and image references.
	 */

	public void release() throws JimiException {

		input = null;
		blockReader = null;
		image = null;
	}

	/**
	 * Returns the decoder status flags.
	 * 
	 * @return decoder status
	 */
	public synchronized int getReaderStatus() {
		return status;
	}

	/**
	 * Returns handle to decoded image data.
	 * 
	 * @return the target image.
	 */
	public JimiImage getDecodedImage() {
		return image;
	}

	/**
	 * Get the total number of frames.
	 * 
	 * @return always -1, the number of frames is not known.
	 */
	public int getNumFrames() {
		return -1;
	}

	/**
	 * Reads blocks until one image has been decoded or the trailer is reached.
	 */
	public void readBlocks(ByteReader input, JimiImage image)
	    throws JimiException, IOException {
		byte intro;
		// Becomes true after one image is decoded, so that the next separator ends this call.
		boolean keepGoing = false;

		// Throws ClassCastException unless the target implements ImageBuilder.
		JimiImage frame = ((ImageBuilder) image).createFrame();

		do {
			// a separator read on the previous call starts the next image
			if (pendingImage == true) intro = IMAGE_SEPARATOR;
			else intro = input.readByte();

			switch (intro) {
			case IMAGE_SEPARATOR:
				// A separator seen after an image stops this call and is remembered through
				// pendingImage.
				if (keepGoing == true) {
					pendingImage = true;
					return;
				}

				ImageDescriptor id = new ImageDescriptor(input);
				// For example, a 100-pixel-wide screen with left 90 and width 20 gives 110, which
				// is more than 100, so the image is rejected.
				if ((id.left < 0) || (id.top < 0) || (id.width < 0) || (id.height < 0)
				    || (id.left + id.width > header.width)
				    || (id.top + id.height > header.height)) throw new JimiException(
				    "GIF frame lies outside the logical screen");
				// Must come before decoding because it sets the frame's size and allocates its
				// pixels.
				setupColorModel(id, frame);

				decodeLzwPixels(input, id, frame);
				frame.markLoaded();
				emitFrame(id, frame, this.image);

				// Clearing it here means a graphic control block applies only to the image that
				// follows it.
				graphicControl = null;
				keepGoing = true;
				pendingImage = false;
				break;

			case EXTENSION_INTRODUCER:
				intro = blockReader.readByte();
				switch (intro) {
				case GRAPHIC_CONTROL_LABEL:
					graphicControl = new GraphicControlExtension(input);
					break;

				case PLAIN_TEXT_LABEL:
				case APPLICATION_LABEL:
					// The first sub-block is skipped by its length, and the data sub-blocks that
					// follow are then skipped until a zero-length terminator.
					int blockSize = input.readByte();
					input.skip(blockSize);
					while ((blockSize = input.readUnsignedByte()) != 0) {
						input.skip(blockSize);
					}
					break;

				case COMMENT_LABEL:
					// Only one comment is kept at a time: its sub-blocks are joined, and later
					// comment extensions are skipped until emitFrame hands the comment to a frame
					// and clears it.
					if (comment == null) {
						while ((blockSize = input.readUnsignedByte()) != 0) {
							byte[] block = new byte[blockSize];
							input.readFully(block);
							// new String uses the platform default charset.
							comment = (comment == null ? "" : comment) + new String(block);
						}
					} else while ((blockSize = input.readUnsignedByte()) != 0) {
						input.skip(blockSize);
					}
					break;

				default:
					while ((blockSize = input.readUnsignedByte()) != 0)
						input.skip(blockSize);
				}
				break;

			case TRAILER:
				// The trailer returns without an image; readNextFrame still marks the target
				// loaded.
				status &= ~8;
				pendingImage = false;
				graphicControl = null;
				return;
			// An unknown byte is reported and skipped on its own, and the loop goes on with the
			// next byte.
			default:
				System.err.println("Unrecognised GIF block " + intro);
				break;
			}
		} while (true);
	}

	/**
	 * Runs before the new geometry is stored, so it undoes the previous image. While disposal is
	 * still 0, neither case matches and nothing happens.
	 */
	void applyDisposal() throws JimiException {
		byte bgIndex;
		switch (disposal) {
		case GraphicControlExtension.DISPOSAL_RESTORE_BACKGROUND:
			// Restore the background under this frame.
			byte[] background = new byte[frameWidth];
			// With no global table, the new array stays zero-filled, so the area is reset to index
			// 0.
			if ((header.packedFields & GifHeader.GLOBAL_TABLE_FLAG) != 0) {
				bgIndex = header.backgroundColorIndex;
				int x = frameWidth;
				while (--x >= 0)
					background[x] = bgIndex;
			}
			for (int y = frameY; y < frameY + frameHeight; y++) {
				pixelSink.setRegion(0, frameX, y, frameWidth, 1, background, 0, 0);
			}
			break;

		case GraphicControlExtension.DISPOSAL_RESTORE_PREVIOUS: // Restore the previous frame.

			// previousPixels is only filled by savePreviousFrame under the same disposal value.
			if (previousPixels == null) throw new RuntimeException(
			    "Internal GIFDecoder Error");

			pixelSink.setRegion(0, frameX, frameY, frameWidth, frameHeight,
			    previousPixels, 0, frameWidth);
			break;

			// 1 : Don't dispose the previous frame.
		}
	}

	/**
	 * Copies the canvas rectangle the coming image will cover into a packed buffer. For a 10x3
	 * image at x=5, the slice from 5 to 14 of each of three rows lands at offsets 0, 10 and 20.
	 */
	void savePreviousFrame() throws JimiException {
		int y;
		switch (disposal) {
		case GraphicControlExtension.DISPOSAL_RESTORE_PREVIOUS:

			previousPixels = new byte[frameWidth * frameHeight];
			int offset = 0;
			byte[] scanline = new byte[pixelSink.getWidth()];

			for (y = frameY; y < frameY + frameHeight; y++) {
				pixelSink.getRow(0, y, scanline, 0);
				System.arraycopy(scanline, frameX, previousPixels, offset, frameWidth);
				offset += frameWidth;
			}

			break;
		}
	}

	/**
	 * Draws the decoded frame onto the canvas and copies the canvas into
	 * imageFrame.
	 */
	void emitFrame(ImageDescriptor id, JimiImage image, JimiImage imageFrame)
	    throws JimiException {
		int y;
		if (pixelSink == null) {
			// The canvas takes the logical screen size and the first image's color model, and is
			// filled with the background index only when a global table exists.
			pixelSink = ((ImageBuilder) image).createEmpty(header.width,
			    header.height, image.getColorModel());
			pixelSink.allocatePixels();

			if ((header.packedFields & GifHeader.GLOBAL_TABLE_FLAG) != 0) pixelSink
			    .fill(header.backgroundColorIndex);

			pixelSink.markLoaded();
			pixelSink.setStarted(false);
		}

		// Must precede the updates below, which overwrite the geometry and disposal it reads.
		applyDisposal();

		// Without a graphic control block, disposal and delay keep the values from the last image
		// that had one.
		if (graphicControl != null) {
			// For example, packed fields 12 give (12 & 28) >> 2 = 3, which is restore-previous.
			disposal = (graphicControl.packedFields & GraphicControlExtension.DISPOSAL_MASK)
			    >> GraphicControlExtension.DISPOSAL_SHIFT;
			delay = graphicControl.delayTime;
		}

		frameX = id.left;
		frameY = id.top;
		frameWidth = id.width;
		frameHeight = id.height;
		// Runs after the new geometry is stored and before drawing, so it saves exactly the pixels
		// about to be covered.
		savePreviousFrame();

		byte[] lineBuffer = new byte[frameWidth];
		y = frameY;
		for (int line = 0; line < frameHeight; line++) {
			image.getRow(0, line, lineBuffer, 0);
			pixelSink.setRegion(0, frameX, y, frameWidth, 1, lineBuffer, 0, 0);
			y++;
		}

		// The canvas takes this image's color model each time.
		pixelSink.setColorModel(image.getColorModel());

		if (comment != null) {
			imageFrame.setProperty("comment", comment);
			comment = null;
		}
		// Set on every frame, using the last delay known.
		imageFrame.setProperty("image delay", new Integer(delay));

		byte[] scanline = new byte[pixelSink.getWidth()];

		// The target gets the full canvas size rather than the image's own size.
		imageFrame.setDimensions(pixelSink.getWidth(), pixelSink.getHeight());
		imageFrame.setColorModel(pixelSink.getColorModel());
		imageFrame.allocatePixels();

		for (int line = 0; line < pixelSink.getHeight(); line++) {
			pixelSink.getRow(0, line, scanline, 0);
			imageFrame.setRowBytes(0, line, scanline);
		}
	}

	/**
	 * Uses the local table when the descriptor flags one, otherwise the header's table, which may
	 * be the synthesized grey ramp. A transparent index is passed only when the current graphic
	 * control block sets its flag. The map size is the table length, 2^colorBits.
	 */
	private void setupColorModel(ImageDescriptor id, JimiImage image)
	    throws JimiException {
		ColorTable colorTable;
		int colorBits;
		IndexColorModel imageColorModel;

		if ((id.packedFields & ImageDescriptor.LOCAL_TABLE_FLAG) != 0) {
			colorTable = id.colorTable;
			colorBits = id.colorBits;
		} else {
			colorTable = header.globalColorTable;
			colorBits = header.colorBits;
		}

		if ((graphicControl == null)
		    || ((graphicControl.packedFields & GraphicControlExtension.TRANSPARENT_FLAG) == 0)) {
			imageColorModel = new IndexColorModel(8, colorTable.reds.length,
			    colorTable.reds, colorTable.greens, colorTable.blues);
		} else {
			imageColorModel = new IndexColorModel(8, colorTable.reds.length,
			    colorTable.reds, colorTable.greens, colorTable.blues,
			    graphicControl.transparentIndex);
		}

		image.setColorModel(imageColorModel);
		image.setDimensions(id.width, id.height);
		image.allocatePixels();
	}

	/**
	 * The first byte is the LZW initial code size. Interlaced rows arrive in four passes, so a
	 * height of 10 fills rows in the order 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
	 */
	private void decodeLzwPixels(ByteReader input, ImageDescriptor id,
	    JimiImage image) throws JimiException, IOException {
		int y = id.height;
		byte initBits = input.readByte();

		LzwDecoder decoder = new LzwDecoder(input, initBits, false);

		byte[] scanline = new byte[id.width];
		if (id.interlaced == true) {
			for (int line = 0; line < y; line += 8) {
				decoder.readRow(scanline);
				image.setRowBytes(0, line, scanline);
				image.setRowHint(line);
			}

			for (int line = 4; line < y; line += 8) {
				decoder.readRow(scanline);
				image.setRowBytes(0, line, scanline);
				image.setRowHint(line);
			}

			for (int line = 2; line < y; line += 4) {
				decoder.readRow(scanline);
				image.setRowBytes(0, line, scanline);
				image.setRowHint(line);
			}

			for (int line = 1; line < y; line += 2) {
				decoder.readRow(scanline);
				image.setRowBytes(0, line, scanline);
				image.setRowHint(line);
			}
		}

		else {
			for (int line = 0; line < y; line++) {
				decoder.readRow(scanline);
				image.setRowBytes(0, line, scanline);
				image.setRowHint(line);
			}
		}

		decoder.finishDecoding();
	}

	/**
	 * Returns the feature flags.
	 * 
	 * @return int always 1: the decoder gives several images.
	 */
	public int getFeatureFlags() {
		return 1;
	}

	/**
	 * Sets current image frame
	 * 
	 * @param frame
	 */
	public void setTarget(JimiImage frame) {
		// Later calls write their canvas copies into this frame.
		image = frame;
	}

	/**
	 * Reads past the next image.
	 * 
	 * @throws JimiException
	 */
	public void skipNextImage() throws JimiException {

		// obtain reference to image frame
		JimiImage imageFrame = ((ImageBuilder) image).createFrame();

		// Runs the same block walk as readNextFrame on a frame created from a fresh frame, without
		// marking anything loaded or changing status; emitFrame still updates the canvas and
		// copies into the current target.
		try {
			// try reading header
			if (header == null) header = new GifHeader(blockReader);

			// try reading image data
			readBlocks(blockReader, imageFrame);
		}

		catch (IOException e1) {
			throw new JimiException(e1.getMessage());
		}
	}
}
