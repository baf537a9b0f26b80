package com.cylelia.jimi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Quantizing and dithering for palette conversion. */
public class PaletteTest {

    static final int[] CENTRES = { 0x202020, 0xe01010, 0x10c040, 0x3050f0 };

    @Test
    public void quantizerBuildsAPaletteCloseToTheColours() {
        Random random = new Random(1);
        int[] row = new int[1000];
        for (int i = 0; i < row.length; i++) {
            int centre = CENTRES[i / 250]; // the first colours seen are all from one cluster
            int jitter = random.nextInt(9) - 4;
            row[i] = centre + (jitter << 16) + (jitter << 8) + jitter;
        }
        Quantizer quantizer = new Quantizer(4);
        quantizer.addColors(row);
        byte[] palette = new byte[4 * 3];
        assertEquals(4, quantizer.buildPalette(palette));

        for (int c = 0; c < 4; c++) {
            int entry = quantizer.lookupColor(CENTRES[c] + 0x010101);
            for (int k = 0; k < 3; k++)
                assertEquals(CENTRES[c] >> (16 - 8 * k) & 0xff, palette[entry + k] & 0xff, 4);
        }

        // a white page with a few dark marks: the highest bin holds most pixels, and both
        // colours keep an entry
        int[] page = new int[100];
        Arrays.fill(page, 0xffffff);
        page[10] = page[50] = 0x181818;
        quantizer = new Quantizer(16);
        quantizer.addColors(page);
        palette = new byte[16 * 3];
        assertEquals(2, quantizer.buildPalette(palette));
        assertEquals(0x18, palette[quantizer.lookupColor(0x181818)] & 0xff);
        assertEquals(0xff, palette[quantizer.lookupColor(0xffffff)] & 0xff);
    }

    @Test
    public void dithererFollowsAGreyRampWithBlackAndWhite() {
        int width = 64;
        byte[] blackWhite = { 0, 0, 0, -1, -1, -1 };
        Ditherer ditherer = new Ditherer(blackWhite, 2, width);
        int[] ramp = new int[width];
        for (int x = 0; x < width; x++)
            ramp[x] = (x * 4) * 0x010101;
        int[] whites = new int[width / 16];
        byte[] indexes = new byte[width];
        for (int y = 0; y < 16; y++) {
            ditherer.dither(ramp, indexes);
            for (int x = 0; x < width; x++)
                whites[x / 16] += indexes[x];
        }
        // each 16x16 band has about as many white pixels as its mean grey asks for
        for (int band = 0; band < whites.length; band++) {
            int mean = (band * 16 + 7) * 4;
            assertEquals(mean * 256 / 255.0, whites[band], 24);
        }
        assertTrue(whites[0] > 0 && whites[3] < 256);
    }
}
