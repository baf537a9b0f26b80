package com.cylelia.jimi;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;

/** Images the tests make, with storage given behind the licence check. */
class TestImages {

    /**
     * A builder for code that makes its own images from the one it is given (GifDecoder's
     * frames, FrameDiffer's part): its storage is what ImageBuilder.createImplementation returns
     * after the key check, and the images it makes are of this class too.
     */
    static class Builder extends ImageBuilder {
        Builder() {
            super(null);
        }

        public ImageData createImplementation() {
            return factory.createImageData(this, getWidth(), getHeight(), getColorModel());
        }

        public JimiImage createFrame() {
            return new Builder();
        }

        public JimiImage createEmpty(int width, int height, ColorModel model) throws JimiException {
            Builder empty = new Builder();
            empty.setDimensions(width, height);
            empty.setColorModel(model);
            empty.implementation = empty.createImplementation();
            return empty;
        }
    }

    /**
     * A builder holding the storage createImplementation would return after the key check,
     * with its pixels allocated.
     */
    static ImageBuilder prepared(int w, int h, ColorModel cm) throws JimiException {
        ImageBuilder builder = new Builder();
        builder.setDimensions(w, h);
        builder.setColorModel(cm);
        builder.implementation = new MemoryImplementationFactory().createImageData(builder, w, h, cm);
        builder.allocatePixels();
        return builder;
    }

    /** A prepared RGB default image of the given ARGB pixels, all rows arrived. */
    static ImageBuilder argb(int w, int h, int[] pixels) throws JimiException {
        ImageBuilder image = prepared(w, h, ColorModel.getRGBdefault());
        image.setRegionInts(0, 0, w, h, pixels, 0, w);
        image.markLoaded();
        return image;
    }

    /** A prepared palette image of the given indexes, all rows arrived. */
    static ImageBuilder indexed(int w, int h, IndexColorModel cm, byte[] indexes) throws JimiException {
        ImageBuilder image = prepared(w, h, cm);
        image.setRegion(0, 0, 0, w, h, indexes, 0, w);
        image.markLoaded();
        return image;
    }

    /** A palette of n colours, entry i a distinct colour. */
    static IndexColorModel palette(int n) {
        byte[] r = new byte[n], g = new byte[n], b = new byte[n];
        for (int i = 0; i < n; i++) {
            r[i] = (byte) (i * 37);
            g[i] = (byte) (255 - i * 11);
            b[i] = (byte) (i * 5 + 3);
        }
        return new IndexColorModel(8, n, r, g, b);
    }

    /** The ARGB pixels of an image, or null when grabbing fails. */
    static int[] grab(Image image, int w, int h) throws InterruptedException {
        return grab(image.getSource(), w, h);
    }

    static int[] grab(ImageProducer producer, int w, int h) throws InterruptedException {
        int[] pixels = new int[w * h];
        PixelGrabber grabber = new PixelGrabber(producer, 0, 0, w, h, pixels, 0, w);
        return grabber.grabPixels(10000) ? pixels : null;
    }
}
