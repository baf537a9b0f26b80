/*
 * Tests the entry points of Jimi: the version printed at start, reading PNG and JPEG files through
 * getImage and a reader, the refusal of types outside this edition and of unregistered use, and
 * adding codecs through a JimiExtension. Types are looked up by the strings given to the factory
 * methods, and codecs by the keys CodecRegistry builds from them.
 */
package com.cylelia.jimi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start, the toolkit path for PNG and JPEG, the licence rules and the codec registry. */
public class JimiTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startPrintsTheVersion() {
        // System.out is swapped for a buffer and put back in finally, so the output of later tests
        // still reaches the console even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            Jimi.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("You are using Jimi version : Jimi 1.0.2"));
    }

    @Test
    public void pngAndJpegAreReadByTheToolkit() throws Exception {
        BufferedImage source = new BufferedImage(6, 5, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 6; x++)
                source.setRGB(x, y, (x * 40 << 16) | (y * 50 << 8) | 120);
        int[] expected = source.getRGB(0, 0, 6, 5, null, 0, 6);

        File png = folder.newFile("a.png");
        ImageIO.write(source, "png", png);
        // PNG is lossless, so both getImage and the reader's producer must give back every pixel
        // exactly.
        assertArrayEquals(expected, TestImages.grab(Jimi.getImage(png.getPath()), 6, 5));
        assertArrayEquals(expected,
            TestImages.grab(Jimi.createJimiReader(png.getPath()).getImageProducer(), 6, 5));

        // one flat colour survives JPEG's loss closely
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 6; x++)
                source.setRGB(x, y, 0x4080c0);
        File jpg = folder.newFile("a.jpg");
        ImageIO.write(source, "jpg", jpg);
        int[] read = TestImages.grab(Jimi.getImage(jpg.getPath()), 6, 5);
        for (int i = 0; i < read.length; i++)
            for (int shift = 0; shift < 24; shift += 8)
                assertEquals(0x4080c0 >> shift & 0xff, read[i] >> shift & 0xff, 4);
    }

    @Test
    public void professionalTypesAndTheKeyAreRefused() {
        try {
            // Reading TIFF and writing BMP are both refused with a message that contains the same
            // checked text.
            Jimi.createTypedJimiReader("image/tiff");
            fail();
        } catch (JimiException e) {
            assertTrue(e.getMessage().contains("JimiPro"));
        }
        try {
            Jimi.createTypedJimiWriter("image/bmp");
            fail();
        } catch (JimiException e) {
            assertTrue(e.getMessage().contains("JimiPro"));
        }
        try {
            Jimi.verifyKey();
            fail();
        } catch (JimiException e) {
            assertTrue(e.getMessage().contains("key"));
        }
        // a user writing an image meets the key check
        assertTrue(Arrays.asList(Jimi.getEncoderTypes()).containsAll(
            Arrays.asList(new String[] { "image/gif", "image/png", "image/jpg" })));
        try {
            // image/png is among the encoder types checked just above, so this failure comes from
            // the key and not from an unknown type. The source is a 2 by 2 all-zero ARGB image.
            Jimi.putImage("image/png", new MemoryImageSource(2, 2, ColorModel.getRGBdefault(), new int[4], 0, 2),
                new ByteArrayOutputStream());
            fail();
        } catch (JimiException e) {
            assertTrue(e.getMessage().contains("key"));
        }
    }

    /**
     * An extension that reports compatibility with exactly one version string. It names a
     * mixed-case decoder type and a lower-case encoder type, and it returns whatever decoder class
     * name it is given.
     */
    static class TestExtension implements JimiExtension {
        String version;
        String decoder;

        TestExtension(String version, String decoder) {
            this.version = version;
            this.decoder = decoder;
        }

        public String getName() { return "test"; }
        public boolean isCompatibleWith(String name) { return name.equals(version); }
        public String[] getDecoderTypes() { return new String[] { "image/x-Test" }; }
        public String getDecoder(String type) { return decoder; }
        public String[] getEncoderTypes() { return new String[] { "image/x-test" }; }
        public String getEncoder(String type) { return GifEncoder.class.getName(); }
    }

    @Test
    public void extensionsAddTheirCodecs() throws Exception {
        // "Jimi 1.0.2" is the same version string that main prints. The check below expects the
        // mixed-case decoder type to be listed in lower case.
        Jimi.addExtension(new TestExtension("Jimi 1.0.2", GifDecoder.class.getName()));
        assertTrue(Arrays.asList(Jimi.getDecoderTypes()).contains("image/x-test"));
        assertTrue(Arrays.asList(Jimi.getEncoderTypes()).contains("image/x-test"));
        // Codecs are looked up under "jimi.decoder." followed by the type, and the name the
        // extension gave is made into a GifDecoder.
        assertTrue(CodecRegistry.lookupCodec("jimi.decoder.image/x-test") instanceof GifDecoder);

        try {
            Jimi.addExtension(new TestExtension("Jimi 9", GifDecoder.class.getName()));
            fail();
        } catch (JimiException e) {
            assertTrue(e.getMessage().contains("not compatible"));
        }
        try {
            // A null decoder class name is refused even though the version matches.
            Jimi.addExtension(new TestExtension("Jimi 1.0.2", null));
            fail();
        } catch (JimiException e) {
            assertTrue(e.getMessage().contains("does not implement"));
        }
        try {
            Jimi.addExtension(null);
            fail();
        } catch (IllegalArgumentException e) {
        }
    }

    @Test
    public void readerPropertiesGoToTheDecoderOptions() throws Exception {
        // The GIF reader exposes no properties, and it refuses any name given to setProperty.
        JimiReader reader = Jimi.createTypedJimiReader("image/gif");
        assertNull(reader.getProperty("anything"));
        assertTrue(!reader.getPropertyNames().hasMoreElements());
        try {
            reader.setProperty("anything", Boolean.TRUE);
            fail();
        } catch (InvalidOptionException e) {
        }
    }
}
