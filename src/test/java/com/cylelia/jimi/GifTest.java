package com.cylelia.jimi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cylelia.jimi.util.ByteReader;
import com.cylelia.jimi.util.LzwDecoder;

import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GIF writing through JimiWriter and reading through the decoder's parts. */
public class GifTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final IndexColorModel PALETTE = TestImages.palette(256);

    /** Random indexes, enough of them to fill the LZW table several times. */
    static byte[] noise(int n, int colours) {
        Random random = new Random(7);
        byte[] indexes = new byte[n];
        for (int i = 0; i < n; i++)
            indexes[i] = (byte) random.nextInt(colours);
        return indexes;
    }

    static byte[] write(JimiWriter writer) throws JimiException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.putImage(out);
        return out.toByteArray();
    }

    static void assertPixels(byte[] indexes, int w, BufferedImage read, int transparent) {
        assertEquals(w, read.getWidth());
        for (int i = 0; i < indexes.length; i++) {
            int index = indexes[i] & 0xff;
            int rgb = read.getRGB(i % w, i / w);
            if (index == transparent)
                assertEquals(0, rgb >>> 24);
            else
                assertEquals(PALETTE.getRGB(index), rgb);
        }
    }

    @Test
    public void aSingleGifIsWrittenWithAndWithoutOptions() throws Exception {
        byte[] indexes = noise(120 * 90, 256);
        ImageBuilder image = TestImages.indexed(120, 90, PALETTE, indexes);

        JimiWriter writer = Jimi.createTypedJimiWriter("image/gif");
        writer.setSource(image);
        assertPixels(indexes, 120, ImageIO.read(new ByteArrayInputStream(write(writer))), -1);

        writer = Jimi.createTypedJimiWriter("image/gif");
        writer.setProperty("interlaced", Boolean.TRUE);
        writer.setProperty("transparent index", new Integer(5));
        writer.setSource(image);
        byte[] gif = write(writer);
        // the image descriptor after the header, the 768-byte colour table and the control block
        assertTrue((gif[13 + 768 + 8 + 9] & 64) != 0);
        assertPixels(indexes, 120, ImageIO.read(new ByteArrayInputStream(gif)), 5);
    }

    @Test
    public void optionsRefuseWhatTheEncoderRefuses() throws Exception {
        JimiWriter writer = Jimi.createTypedJimiWriter("image/gif");
        String[] refused = { "no such option", "transparent index", "image delay", "interlaced" };
        Object[] values = { Boolean.TRUE, new Integer(256), new Integer(-2), "yes" };
        for (int i = 0; i < refused.length; i++)
            try {
                writer.setProperty(refused[i], values[i]);
                fail(refused[i]);
            } catch (InvalidOptionException e) {
            }
        writer.setProperty("image delay", new Integer(50));
        assertEquals(new Integer(50), writer.getProperty("image delay"));
        writer.clearProperties();
        assertEquals(new Integer(-1), writer.getProperty("image delay"));
    }

    @Test
    public void framesAfterTheFirstEndAtTheKeyCheck() throws Exception {
        byte[] first = noise(8 * 6, 16);
        byte[] second = noise(8 * 6, 4);
        GifEncoder encoder = new GifEncoder();
        JimiWriter writer = new JimiWriter(encoder);
        writer.setProperty("image delay", new Integer(10));
        writer.setSource(new Object[] { TestImages.indexed(8, 6, PALETTE, first),
            TestImages.indexed(8, 6, PALETTE, second) });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writer.putImage(out);
            fail();
        } catch (JimiException e) {
            assertTrue(e.getMessage().contains("key"));
        }
        assertEquals(1, encoder.imagesWritten);
        encoder.dataOutput.flush();
        assertPixels(first, 8, ImageIO.read(new ByteArrayInputStream(out.toByteArray())), -1);
    }

    @Test
    public void theDecoderPartsReadAGif() throws Exception {
        int w = 100, h = 100;
        byte[] indexes = noise(w * h, 256);
        BufferedImage source = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, PALETTE);
        source.getRaster().setDataElements(0, 0, w, h, indexes);
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(source, "gif", gif);

        ByteReader in = new ByteReader(new ByteArrayInputStream(gif.toByteArray()));
        GifHeader header = new GifHeader(in);
        assertEquals(w, header.width);
        int block;
        while ((block = in.readUnsignedByte()) == GifDecoder.EXTENSION_INTRODUCER) {
            in.readByte();
            for (int size; (size = in.readUnsignedByte()) != 0;)
                in.skip(size);
        }
        assertEquals(GifDecoder.IMAGE_SEPARATOR, block);
        ImageDescriptor descriptor = new ImageDescriptor(in);
        assertEquals(h, descriptor.height);

        LzwDecoder decoder = new LzwDecoder(in, in.readByte(), false);
        int[] rows = new int[h];
        int line = 0;
        int[][] passes = descriptor.interlaced ? new int[][] { { 0, 8 }, { 4, 8 }, { 2, 4 }, { 1, 2 } }
            : new int[][] { { 0, 1 } };
        for (int p = 0; p < passes.length; p++)
            for (int y = passes[p][0]; y < h; y += passes[p][1])
                rows[line++] = y;
        byte[] row = new byte[w];
        for (int i = 0; i < h; i++) {
            decoder.readRow(row);
            for (int x = 0; x < w; x++)
                assertEquals(indexes[rows[i] * w + x], row[x]);
        }
        decoder.finishDecoding();
        assertEquals(GifDecoder.TRAILER, in.readByte());
    }

    @Test
    public void aUserMeetsTheKeyCheckAfterTheHeader() throws Exception {
        BufferedImage source = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_INDEXED, PALETTE);
        File gif = folder.newFile("a.gif");
        ImageIO.write(source, "gif", gif);

        PixelGrabber grabber = new PixelGrabber(Jimi.getImage(gif.getPath()), 0, 0, 4, 3, true);
        assertFalse(grabber.grabPixels(10000));
        assertTrue((grabber.getStatus() & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0);
        assertTrue(Jimi.createJimiReader(gif.getPath()).getJimiImage().isAborted());

        File text = folder.newFile("b.gif");
        FileOutputStream out = new FileOutputStream(text);
        out.write("not an image".getBytes());
        out.close();
        try {
            Jimi.createJimiReader(text.getPath()).getJimiImage(0);
            fail();
        } catch (JimiException e) {
            assertEquals("Not a GIF", e.getMessage());
        }
    }
}
