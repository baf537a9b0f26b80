package com.cylelia.jimi;

import com.cylelia.jimi.util.ColorModelUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Writes baseline JPEG files at quality 75: Y, Cb and Cr with the chroma
 * downsampled 2x2, or one component for a grey image.
 */
public class JpegEncoder extends ImageEncoder {

	private int status;
	OutputStream output;
	JimiImage image;

	/**
	 * Takes the destination and the image; driveEncoder() writes it.
	 */
	public void encode(OutputStream out, JimiImage image) throws JimiException {
		output = out;
		this.image = image;
		status = 0;
	}

	/**
	 * Writes the image, then sets the status to finished, or to error when the
	 * stream fails.
	 * 
	 * @return always false.
	 */
	public boolean driveEncoder() throws JimiException {
		int width = image.getWidth();
		int height = image.getHeight();
		boolean grey = ColorModelUtil.isGrayscale(image.getColorModel());
		// palette and other images are read as RGB
		image.setForceRgb(true);

		FrameInfo frame = new FrameInfo();
		frame.output = new DataOutputStream(new BufferedOutputStream(output));
		frame.precision = 8;
		frame.width = width;
		frame.height = height;

		QuantTables quality = new QuantTables();
		frame.quantTables = new short[2][64];
		quality.lumaTable(frame.quantTables[0]);
		quality.chromaTable(frame.quantTables[1]);
		frame.dcTables = new HuffmanTable[] {
		    new HuffmanTable(QuantTables.dcLumaBits, QuantTables.dcLumaValues),
		    new HuffmanTable(QuantTables.dcChromaBits, QuantTables.dcChromaValues) };
		frame.acTables = new HuffmanTable[] {
		    new HuffmanTable(QuantTables.acLumaBits, QuantTables.acLumaValues),
		    new HuffmanTable(QuantTables.acChromaBits, QuantTables.acChromaValues) };

		int sampling = grey ? 1 : 2;
		if (grey) frame.components = new ComponentInfo[] { new ComponentInfo(1, 1,
		    1, 0) };
		else frame.components = new ComponentInfo[] {
		    new ComponentInfo(1, 2, 2, 0), new ComponentInfo(2, 1, 1, 1),
		    new ComponentInfo(3, 1, 1, 1) };
		frame.componentCount = frame.components.length;
		frame.scanComponents = frame.components;
		frame.scanComponentCount = frame.componentCount;
		frame.maxHorizontalSampling = sampling;
		frame.maxVerticalSampling = sampling;

		// whole MCUs: 8x8 pixels for grey, 16x16 with the chroma downsampled
		int mcuSize = 8 * sampling;
		int paddedWidth = Util.roundUp(width, mcuSize);
		int paddedHeight = Util.roundUp(height, mcuSize);
		frame.mcusPerRow = paddedWidth / mcuSize;

		short[][][] samples = new short[frame.componentCount][paddedHeight][paddedWidth];
		byte[] rgb = new byte[width * 3];
		for (int y = 0; y < height; y++) {
			image.getRowRgb(y, rgb, 0);
			for (int x = 0; x < width; x++) {
				int r = rgb[x * 3] & 0xff;
				int g = rgb[x * 3 + 1] & 0xff;
				int b = rgb[x * 3 + 2] & 0xff;
				if (grey) samples[0][y][x] = (short) r;
				else {
					samples[0][y][x] = clamp(0.299 * r + 0.587 * g + 0.114 * b);
					samples[1][y][x] = clamp(128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
					samples[2][y][x] = clamp(128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
				}
			}
		}
		Downsampler.padEdges(frame, width, height, paddedWidth, paddedHeight,
		    samples);

		short[][][] planes = new short[frame.componentCount][][];
		planes[0] = samples[0];
		for (int c = 1; c < frame.componentCount; c++) {
			planes[c] = new short[paddedHeight / 2][paddedWidth / 2];
			Downsampler.downsample(frame, c, paddedWidth / 2, paddedHeight / 2,
			    samples[c], planes[c]);
		}

		try {
			JpegMarkerWriter.writeHeader(frame);
			JpegMarkerWriter.writeScanHeader(frame);
			JpegBlockEncoder.encodeBlocks(frame, planes, paddedHeight / mcuSize);
			BlockWriter.flushBits(frame);
			JpegMarkerWriter.writeEoi(frame);
			status |= 2; // finished
		} catch (UncheckedIOException e) {
			status |= 1; // error
		}
		return false;
	}

	/**
	 * Returns the encoder status flags.
	 */
	public int getEncoderStatus() {
		return status;
	}

	static short clamp(double value) {
		long v = Math.round(value);
		return (short) (v < 0 ? 0 : v > 255 ? 255 : v);
	}
}
