/*
 * Tests PNG output: palette images with per-entry alpha, one-bit palettes and ARGB images are
 * written through JimiWriter, and each chunk's CRC is checked before the file is decoded by
 * ImageIO and compared pixel by pixel.
 */
package com.cylelia.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

/** PNG writing through JimiWriter and the PNG encoder. */
public class PngTest {

    /** Writes the image as PNG, checks every chunk's CRC and reads it back. */
    static BufferedImage roundTrip(JimiImage image) throws Exception {
        JimiWriter writer = Jimi.createTypedJimiWriter("image/png");
        writer.setSource(image);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.putImage(out);
        byte[] png = out.toByteArray();

        DataInputStream chunks = new DataInputStream(new ByteArrayInputStream(png));
        // This skips the 8-byte PNG signature. Each chunk is then a 4-byte length, a 4-byte type,
        // the data, and a CRC over type and data.
        chunks.skipBytes(8);
        String type;
        do {
            // Length + 4 bytes covers the type and the data together, which is exactly the span
            // the chunk's CRC is computed over.
            byte[] chunk = new byte[chunks.readInt() + 4];
            chunks.readFully(chunk);
            CRC32 crc = new CRC32();
            crc.update(chunk);
            // The CRC32 value is cast to int so that it matches the signed int that readInt
            // returns.
            assertEquals((int) crc.getValue(), chunks.readInt());
            type = new String(chunk, 0, 4, "US-ASCII");
        } while (!type.equals("IEND"));
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    @Test
    public void paletteAndTranslucentImagesAreWritten() throws Exception {
        byte[] alphas = new byte[16];
        Arrays.fill(alphas, (byte) 255);
        // Entry 3 is fully transparent and entry 6 half transparent, so the writer must keep the
        // alpha of each palette entry.
        alphas[3] = 0;
        alphas[6] = (byte) 128;
        IndexColorModel colours = TestImages.palette(16);
        byte[] r = new byte[16], g = new byte[16], b = new byte[16];
        colours.getReds(r);
        colours.getGreens(g);
        colours.getBlues(b);
        IndexColorModel palette = new IndexColorModel(8, 16, r, g, b, alphas);
        byte[] indexes = new byte[5 * 4];
        for (int i = 0; i < indexes.length; i++)
            indexes[i] = (byte) (i % 16);
        BufferedImage read = roundTrip(TestImages.indexed(5, 4, palette, indexes));
        for (int i = 0; i < indexes.length; i++)
            assertEquals(palette.getRGB(indexes[i]), read.getRGB(i % 5, i / 5));

        // one-bit palettes are packed eight pixels a byte
        IndexColorModel twoColours = new IndexColorModel(1, 2, new byte[] { 0, -1 }, new byte[] { 0, 0 },
            new byte[] { 9, 9 });
        // At 9 pixels wide, each row fills one byte and spills one pixel into a second, so row
        // padding is exercised.
        byte[] bits = { 1, 0, 0, 1, 1, 1, 0, 1, 0, 1, 1, 0, 0, 0, 1, 1, 1, 0 };
        read = roundTrip(TestImages.indexed(9, 2, twoColours, bits));
        for (int i = 0; i < bits.length; i++)
            assertEquals(twoColours.getRGB(bits[i]), read.getRGB(i % 9, i / 9));

        int[] argb = { 0xff102030, 0x80405060, 0x00000000, 0xffffffff, 0x7f00ff00, 0x01020304 };
        read = roundTrip(TestImages.argb(3, 2, argb));
        assertTrue(read.getColorModel().hasAlpha());
        for (int i = 0; i < argb.length; i++)
            if (argb[i] >>> 24 != 0)
                assertEquals(argb[i], read.getRGB(i % 3, i / 3));
        assertEquals(0, read.getRGB(2, 0) >>> 24);
    }
}
