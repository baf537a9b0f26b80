package com.cylelia.jimi;

import java.awt.image.IndexColorModel;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes PNG files: the signature, IHDR, PLTE and tRNS for a palette image,
 * one IDAT with the deflated scanlines, and IEND.
 */
public class PngEncoder extends ImageEncoder implements PngConstants {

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
	 * Writes the image, then sets the status to finished, or to error on an
	 * IOException.
	 * 
	 * @return always false.
	 */
	public boolean driveEncoder() throws JimiException {
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
			    output));
			CrcStream crc = new CrcStream();
			PngEncoderParams params = new PngEncoderParams();
			// the header chooses the colour type, and forces RGB reads when the
			// image is not a palette image
			PngHeaderWriter header = new PngHeaderWriter(image, crc, params);
			PngTransparencyWriter transparency = new PngTransparencyWriter(image,
			    crc, params);

			out.write(PNG_SIGNATURE);
			header.writeHeader(out);
			if (header.colorType == COLOR_PALETTE) {
				writePalette(out, crc, (IndexColorModel) image.getColorModel());
				transparency.writeTransparency(out);
			}
			writeChunk(out, crc, CHUNK_IDAT, compressRows(header));
			writeChunk(out, crc, CHUNK_IEND, new byte[0]);
			out.flush();
			status |= 2; // finished
		} catch (IOException e) {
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

	void writePalette(DataOutputStream out, CrcStream crc, IndexColorModel icm)
	    throws IOException {
		int size = icm.getMapSize();
		byte[] entries = new byte[size * 3];
		for (int i = 0; i < size; i++) {
			entries[i * 3] = (byte) icm.getRed(i);
			entries[i * 3 + 1] = (byte) icm.getGreen(i);
			entries[i * 3 + 2] = (byte) icm.getBlue(i);
		}
		writeChunk(out, crc, CHUNK_PLTE, entries);
	}

	void writeChunk(DataOutputStream out, CrcStream crc, byte[] type, byte[] data)
	    throws IOException {
		out.writeInt(data.length);
		out.write(type);
		out.write(data);
		crc.reset();
		crc.update(type);
		crc.update(data);
		out.writeInt(crc.getValue());
	}

	/**
	 * Each scanline is a filter-type byte (0, none) and the row's samples:
	 * RGB or RGBA bytes, or palette indexes and grey values packed to the bit
	 * depth the header chose.
	 */
	byte[] compressRows(PngHeaderWriter header) throws JimiException,
	    IOException {
		int width = image.getWidth();
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		DeflaterOutputStream rows = new DeflaterOutputStream(deflated);
		int depth = header.bitDepth;
		int channels = (header.colorType == COLOR_RGBA) ? 4
		    : (header.colorType == COLOR_RGB) ? 3 : 1;
		byte[] line = new byte[(width * channels * depth + 7) / 8];
		int[] samples = new int[width];

		for (int y = 0; y < image.getHeight(); y++) {
			if (header.colorType == COLOR_RGBA) image.getRowRgba(y, line, 0);
			else if (header.colorType == COLOR_RGB) image.getRowRgb(y, line, 0);
			else {
				image.getRowInts(y, samples, 0);
				for (int i = 0; i < line.length; i++)
					line[i] = 0;
				int bit = 0;
				for (int x = 0; x < width; x++)
					for (int b = depth; --b >= 0; bit++)
						if (((samples[x] >> b) & 1) != 0) line[bit >> 3] |= 0x80 >> (bit & 7);
			}
			rows.write(FILTER_NONE);
			rows.write(line);
		}
		rows.finish();
		return deflated.toByteArray();
	}
}
