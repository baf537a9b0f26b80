/*
 * Tests the image storage that JimiImage and ImageBuilder sit on: ARGB, byte-per-pixel and packed
 * one-bit stores, copying an ImageProducer into storage, blocking reads that wait for allocation
 * or for rows and end on an abort, and ImageCollector gathering a region from a producer.
 */
package com.cylelia.jimi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cylelia.jimi.util.ImageCollector;

import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

import org.junit.Test;

/** Image storage behind the licence check: writing, reading, waiting and delivery. */
public class StorageTest {

    /**
     * Six pixels laid out as a 3 by 2 image, with opaque, translucent and fully transparent
     * values.
     */
    static final int[] ARGB = { 0xff102030, 0x80405060, 0x00000000, 0xffffffff, 0xff0000ff, 0x7f00ff00 };

    @Test
    public void eachStoreGivesBackWhatWasWritten() throws Exception {
        ImageBuilder rgb = TestImages.argb(3, 2, ARGB);
        int[] row = new int[3];
        rgb.getRowInts(1, row, 0);
        assertArrayEquals(new int[] { 0xffffffff, 0xff0000ff, 0x7f00ff00 }, row);
        // getPixel returns a long; (2, 1) is the last of the six values.
        assertEquals(0x7f00ff00L, rgb.getPixel(2, 1));

        IndexColorModel palette = TestImages.palette(16);
        ImageBuilder indexed = TestImages.indexed(3, 2, palette, new byte[] { 0, 5, 15, 7, 1, 2 });
        // A 16-colour palette is stored one byte per pixel; reading row 1 gives the last three
        // indexes as written.
        assertTrue(indexed.implementation instanceof MemoryByteImage);
        byte[] indexes = new byte[3];
        indexed.getRow(0, 1, indexes, 0);
        assertArrayEquals(new byte[] { 7, 1, 2 }, indexes);
        // forced RGB reads go through the palette
        indexed.setForceRgb(true);
        // With forced RGB, the pixel at (2, 0), index 15, is returned as that palette entry's
        // colour.
        assertEquals(palette.getRGB(15), (int) indexed.getPixel(2, 0));

        IndexColorModel twoColours = new IndexColorModel(1, 2, new byte[] { 0, -1 }, new byte[] { 0, -1 },
            new byte[] { 0, -1 });
        ImageBuilder bits = TestImages.indexed(10, 2, twoColours,
            new byte[] { 1, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1 });
        // A one-bit palette is stored packed, so 10 pixels take two bytes a row, but getRow still
        // gives one index per byte.
        assertTrue(bits.implementation instanceof PackedByteImage);
        byte[] unpacked = new byte[10];
        bits.getRow(0, 0, unpacked, 0);
        assertArrayEquals(new byte[] { 1, 0, 1, 1, 0, 0, 0, 0, 1, 1 }, unpacked);

        // a region from column 3: part of a byte, a whole byte, part of the next; read at offset 2
        byte[] region = new byte[14];
        for (int i = 2; i < 14; i += 3)
            region[i] = 1;
        ImageBuilder wide = TestImages.indexed(20, 1, twoColours, new byte[20]);
        wide.setRegion(0, 3, 0, 14, 1, region, 0, 14);
        byte[] read = new byte[22], expected = new byte[22];
        // Region byte k lands at column 3 + k and, read at offset 2, at read[5 + k]; for example,
        // region[2] ends up in read[7].
        System.arraycopy(region, 0, expected, 5, 14);
        wide.getRow(0, 0, read, 2);
        assertArrayEquals(expected, read);
    }

    @Test
    public void grabbingCopiesAProducerIntoPreparedStorage() throws Exception {
        IndexColorModel palette = TestImages.palette(4);
        byte[] indexes = { 3, 2, 1, 0, 1, 2 };
        MemoryImageSource source = new MemoryImageSource(3, 2, palette, indexes, 0, 3);

        // the first read learns the size and model only, and needs no key
        JimiImage learned = new ImageBuilder(null).createFromProducer(source);
        assertEquals(3, learned.getWidth());
        assertEquals(palette, learned.getColorModel());

        // Storage prepared with the source's own palette keeps the indexes as they are; row 1 of
        // the source is 0, 1, 2.
        ImageBuilder target = TestImages.prepared(3, 2, palette);
        target.setProducer(source);
        byte[] row = new byte[3];
        target.getRow(0, 1, row, 0);
        assertArrayEquals(new byte[] { 0, 1, 2 }, row);

        // pixels of another model are stored as ARGB
        ImageBuilder rgb = TestImages.prepared(3, 2, ColorModel.getRGBdefault());
        rgb.setProducer(source);
        int[] argb = new int[3];
        rgb.getRowInts(0, argb, 0);
        assertArrayEquals(new int[] { palette.getRGB(3), palette.getRGB(2), palette.getRGB(1) }, argb);
    }

    static void awaitWaiting(Thread thread) throws InterruptedException {
        // The loop sleeps at least once and then polls every 10 ms until the thread is blocked in
        // a wait.
        do
            Thread.sleep(10);
        while (thread.getState() != Thread.State.WAITING);
    }

    @Test
    public void readersWaitForStorageAndRowsAndStopOnAbort() throws Exception {
        // delivery waits until size, model and storage are set, each on its own call
        final ImageBuilder later = new TestImages.Builder();
        Thread delivery = new Thread() {
            public void run() {
                try {
                    later.getImageProducer();
                } catch (JimiException e) {
                }
            }
        };
        delivery.start();
        awaitWaiting(delivery);
        later.setDimensions(2, 1);
        later.setColorModel(ColorModel.getRGBdefault());
        // Size and model alone don't release the delivery thread; it stays waiting until
        // allocatePixels gives it storage.
        awaitWaiting(delivery);
        later.allocatePixels();
        delivery.join(5000);
        assertTrue(!delivery.isAlive());

        final ImageBuilder image = TestImages.prepared(2, 3, ColorModel.getRGBdefault());
        // With the image marked started and row 0 hinted, reading row 0 returns at once, and
        // afterwards only row 0 is counted as present.
        image.setStarted(true);
        image.setRowHint(0);
        int[] row = new int[2];
        image.getRowInts(0, row, 0);
        assertTrue(image.hasRow(0));
        assertTrue(!image.hasRow(1));

        // The abort comes from another thread; reading row 2, which is not yet present, must end
        // with the "Error" exception whether the abort arrives before or during the wait.
        new Thread() {
            public void run() {
                image.setAborted(true);
            }
        }.start();
        try {
            image.getRowInts(2, row, 0);
            fail();
        } catch (JimiException e) {
            assertEquals("Error", e.getMessage());
        }
    }

    @Test
    public void collectorCollectsARegion() throws Exception {
        int[] pixels = new int[16];
        for (int i = 0; i < 16; i++)
            pixels[i] = 0xff000000 | i;
        int[] region = new int[4];
        ImageCollector collector = new ImageCollector(
            new MemoryImageSource(4, 4, ColorModel.getRGBdefault(), pixels, 0, 4), 1, 2, 2, 2, region, 0, 2);
        assertTrue(collector.waitForImage());
        assertArrayEquals(new int[] { 0xff000009, 0xff00000a, 0xff00000d, 0xff00000e }, region);
        assertTrue((collector.getStatus() & ImageObserver.ALLBITS) != 0);

        // bytes are kept as they come, the first of them below the region's top row
        IndexColorModel palette = TestImages.palette(8);
        collector = new ImageCollector(new MemoryImageSource(2, 2, palette, new byte[4], 0, 2), 0, 0, 2, 2, false);
        // Row 1 arrives before row 0, and each row is still placed by its position, so the bytes
        // read back in row order as 1, 2, 3, 4.
        collector.setPixels(0, 1, 2, 1, palette, new byte[] { 3, 4 }, 0, 2);
        collector.setPixels(0, 0, 2, 1, palette, new byte[] { 1, 2 }, 0, 2);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, (byte[]) collector.getPixels());
    }
}
