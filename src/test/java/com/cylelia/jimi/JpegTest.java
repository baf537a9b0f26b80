/*
 * Tests baseline JPEG output: an RGB gradient and a grey palette image are written through
 * JimiWriter, decoded by ImageIO and compared within a fixed tolerance, because JPEG is lossy. It
 * also checks that a failing output stream is reported as a JimiException.
 */
package com.cylelia.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Baseline JPEG writing through JimiWriter and the JPEG encoder. */
public class JpegTest {

    /**
     * The greatest difference allowed in each 8-bit channel between a written pixel and its
     * decoded value.
     */
    static final int TOLERANCE = 12;

    static BufferedImage roundTrip(JimiImage image) throws Exception {
        JimiWriter writer = Jimi.createTypedJimiWriter("image/jpg");
        writer.setSource(image);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.putImage(out);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Blue, green and red are compared separately; the alpha byte is ignored, since JPEG stores
     * none.
     */
    static void assertClose(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, TOLERANCE);
    }

    @Test
    public void rgbAndGreyImagesAreWritten() throws Exception {
        // Neither 37 nor 21 is a multiple of 8, so the right and bottom edges fall in partly
        // filled 8 by 8 blocks.
        int w = 37, h = 21;
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                argb[y * w + x] = 0xff000000 | (40 + x * 4) << 16 | (200 - y * 5) << 8 | (60 + x + y * 3);
        BufferedImage read = roundTrip(TestImages.argb(w, h, argb));
        assertEquals(w, read.getWidth());
        assertEquals(h, read.getHeight());
        for (int i = 0; i < argb.length; i++)
            assertClose(argb[i], read.getRGB(i % w, i / w));

        byte[] levels = new byte[256];
        for (int i = 0; i < 256; i++)
            levels[i] = (byte) i;
        // Index i maps to grey level i, so each index is also the grey value the JPEG should keep.
        IndexColorModel grey = new IndexColorModel(8, 256, levels, levels, levels);
        w = 19;
        h = 13;
        byte[] indexes = new byte[w * h];
        for (int i = 0; i < indexes.length; i++)
            indexes[i] = (byte) (30 + (i % w) * 6 + (i / w) * 4);
        read = roundTrip(TestImages.indexed(w, h, grey, indexes));
        // A single band in the decoded image shows that the grey palette image was written as one
        // component and not as RGB.
        assertEquals(1, read.getRaster().getNumBands());
        for (int i = 0; i < indexes.length; i++)
            assertEquals(indexes[i] & 0xff, read.getRaster().getSample(i % w, i / w, 0), TOLERANCE);

        // a stream that fails is reported
        JimiWriter writer = Jimi.createTypedJimiWriter("image/jpg");
        writer.setSource(TestImages.argb(2, 2, new int[4]));
        try {
            // Every write throws, so the IOException must reach the caller as a JimiException.
            writer.putImage(new OutputStream() {
                public void write(int b) throws IOException {
                    throw new IOException("disk full");
                }
            });
            fail();
        } catch (JimiException e) {
        }
    }
}
