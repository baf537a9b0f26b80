/*
 * Tests GIF output and input end to end. Images built by TestImages are written through JimiWriter
 * and read back with ImageIO, and the tests check pixels, descriptor fields and frame delays. GIFs
 * that ImageIO writes, with chosen offsets and disposal methods, are fed to GifDecoder frame by
 * frame and compared with a canvas rebuilt here by the same disposal rules. The last test shows
 * that reading through Jimi stops at the key check, but only after the header has been accepted.
 */
package com.cylelia.jimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GIF writing through JimiWriter and reading through GifDecoder, behind the licence check. */
public class GifTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so the files written
     * here never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The one palette used to build every test image and to turn expected indexes into RGB, so a
     * written index and its expected colour always come from the same table.
     */
    static final IndexColorModel PALETTE = TestImages.palette(256);

    /** Random indexes, enough of them to fill the LZW table several times. */
    static byte[] noise(int n, int colours) {
        // The fixed seed gives the same indexes on every run, so a failure repeats. Each value
        // lies in 0 to colours - 1; with 256 colours, values from 128 up are stored as negative
        // bytes.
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

    /**
     * A transparent value of -1 checks no pixel for transparency, because index is masked to
     * 0..255 and never equals -1. Pixel i is read at column i % w and row i / w; for example, with
     * w 120, i 250 is read at (10, 2).
     */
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

        // This first writer has no options set, so no index is expected to come back transparent.
        JimiWriter writer = Jimi.createTypedJimiWriter("image/gif");
        writer.setSource(image);
        assertPixels(indexes, 120, ImageIO.read(new ByteArrayInputStream(write(writer))), -1);

        // A new writer is made so the options set next don't carry over from the first write.
        writer = Jimi.createTypedJimiWriter("image/gif");
        writer.setProperty("interlaced", Boolean.TRUE);
        writer.setProperty("transparent index", new Integer(5));
        writer.setSource(image);
        // The fixed offsets assume a 256-entry global colour table and one control block ahead of
        // the descriptor. Byte 9 of the descriptor is its packed field, and its 0x40 bit is the
        // GIF interlace flag.
        byte[] gif = write(writer);
        // the image descriptor after the header, the 768-byte colour table and the control block
        assertTrue((gif[13 + 768 + 8 + 9] & 64) != 0);
        // Pixels of index 5 must read back with zero alpha; every other pixel must keep its
        // palette colour.
        assertPixels(indexes, 120, ImageIO.read(new ByteArrayInputStream(gif)), 5);
    }

    @Test
    public void optionsRefuseWhatTheEncoderRefuses() throws Exception {
        JimiWriter writer = Jimi.createTypedJimiWriter("image/gif");
        // Each name is tried with the value at the same position: an unknown name, an index one
        // past the 8-bit range, a negative delay, and a String where a Boolean is wanted.
        String[] refused = { "no such option", "transparent index", "image delay", "interlaced" };
        Object[] values = { Boolean.TRUE, new Integer(256), new Integer(-2), "yes" };
        for (int i = 0; i < refused.length; i++)
            try {
                writer.setProperty(refused[i], values[i]);
                // The option's name is the failure message, so it shows which value was wrongly
                // accepted.
                fail(refused[i]);
            } catch (InvalidOptionException e) {
            }
        writer.setProperty("image delay", new Integer(50));
        assertEquals(new Integer(50), writer.getProperty("image delay"));
        // After clearing, the delay reads -1 rather than null, so clearing restores a default
        // instead of emptying the options.
        writer.clearProperties();
        assertEquals(new Integer(-1), writer.getProperty("image delay"));
    }

    /**
     * The name of ImageIO's native GIF image metadata format, used both to read and to build
     * metadata trees.
     */
    static final String GIF_IMAGE = "javax_imageio_gif_image_1.0";

    /** The GIF image metadata node of the given name. */
    static IIOMetadataNode node(IIOMetadata metadata, String name) {
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(GIF_IMAGE);
        return (IIOMetadataNode) root.getElementsByTagName(name).item(0);
    }

    @Test
    public void anAnimationIsWrittenAsTheChangedParts() throws Exception {
        int w = 20, h = 16;
        byte[][] frames = new byte[3][];
        // Sixteen colours keep the frames small. The block changed in frame 1 spans x 5..9 and y
        // 3..6, which is the 5 by 4 part at left 5 and top 3 listed in parts.
        frames[0] = noise(w * h, 16);
        frames[1] = frames[0].clone();
        for (int y = 3; y < 7; y++)
            for (int x = 5; x < 10; x++)
                frames[1][y * w + x] = (byte) ((frames[0][y * w + x] + 1) % 16);
        frames[2] = frames[1].clone();
        // left, top, width and height of each frame as written: the whole first frame, the
        // changed part, and the top left pixel of a frame equal to the one before
        int[][] parts = { { 0, 0, w, h }, { 5, 3, 5, 4 }, { 0, 0, 1, 1 } };

        JimiWriter writer = Jimi.createTypedJimiWriter("image/gif");
        writer.setProperty("image delay", new Integer(10));
        Object[] sources = new Object[frames.length];
        for (int i = 0; i < frames.length; i++)
            sources[i] = TestImages.indexed(w, h, PALETTE, frames[i]);
        // Passing an array of sources makes the writer produce one animated GIF with a frame for
        // each element.
        writer.setSource(sources);
        byte[] gif = write(writer);

        javax.imageio.ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif)));
        // getNumImages(true) scans the whole stream, so this confirms that exactly three frames
        // were written.
        assertEquals(frames.length, reader.getNumImages(true));
        for (int i = 0; i < frames.length; i++) {
            BufferedImage read = reader.read(i);
            IIOMetadataNode descriptor = node(reader.getImageMetadata(i), "ImageDescriptor");
            int left = parts[i][0], top = parts[i][1];
            assertEquals(String.valueOf(left), descriptor.getAttribute("imageLeftPosition"));
            assertEquals(String.valueOf(top), descriptor.getAttribute("imageTopPosition"));
            assertEquals(parts[i][2], read.getWidth());
            assertEquals(parts[i][3], read.getHeight());
            // The delay set once on the writer must appear in every frame's control extension.
            assertEquals("10", node(reader.getImageMetadata(i), "GraphicControlExtension").getAttribute("delayTime"));
            // Frame pixel (x, y) stands for canvas pixel (left + x, top + y); for example, pixel
            // (0, 0) of frame 1 is frames[1][3 * 20 + 5], at index 65.
            for (int y = 0; y < read.getHeight(); y++)
                for (int x = 0; x < read.getWidth(); x++)
                    assertEquals(PALETTE.getRGB(frames[i][(top + y) * w + left + x] & 0xff), read.getRGB(x, y));
        }
    }

    /**
     * A GIF that ImageIO writes of the given palette frames, the first filling the screen: each
     * at its left and top, with its disposal method and delay, and a comment on the second frame.
     */
    static byte[] imageIoGif(byte[][] frames, int[][] places, String[] disposals,
        boolean interlaced) throws Exception {
        javax.imageio.ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        // MODE_DEFAULT lets the ImageIO writer interlace and MODE_DISABLED stops it; the
        // descriptor's interlaceFlag below is set to match.
        param.setProgressiveMode(interlaced ? ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream stream = ImageIO.createImageOutputStream(out);
        writer.setOutput(stream);
        // Sequence mode lets several frames share one file; each writeToSequence adds a frame, and
        // endWriteSequence finishes the stream.
        writer.prepareWriteSequence(null);
        for (int i = 0; i < frames.length; i++) {
            int[] place = places[i];
            BufferedImage frame = new BufferedImage(place[2], place[3], BufferedImage.TYPE_BYTE_INDEXED, PALETTE);
            // The frame's index bytes are copied row by row into a raster of exactly place[2] by
            // place[3] pixels.
            frame.getRaster().setDataElements(0, 0, place[2], place[3], frames[i]);
            // Default metadata is fetched first and the tree below is merged over it, so only the
            // descriptor and control fields named here are overridden.
            IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(frame), param);
            IIOMetadataNode root = new IIOMetadataNode(GIF_IMAGE);
            IIOMetadataNode descriptor = new IIOMetadataNode("ImageDescriptor");
            descriptor.setAttribute("imageLeftPosition", String.valueOf(place[0]));
            descriptor.setAttribute("imageTopPosition", String.valueOf(place[1]));
            descriptor.setAttribute("imageWidth", String.valueOf(place[2]));
            descriptor.setAttribute("imageHeight", String.valueOf(place[3]));
            descriptor.setAttribute("interlaceFlag", String.valueOf(interlaced));
            root.appendChild(descriptor);
            IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
            control.setAttribute("disposalMethod", disposals[i]);
            control.setAttribute("userInputFlag", "false");
            control.setAttribute("transparentColorFlag", "false");
            // The delays 0, 10, 20 and so on differ for each frame, so assertDecoded can tell
            // which frame's properties it was given.
            control.setAttribute("delayTime", String.valueOf(10 * i));
            // The transparent flag is false, so this index is never used; it is given only so the
            // control node is complete.
            control.setAttribute("transparentColorIndex", "0");
            root.appendChild(control);
            if (i == 1) {
                IIOMetadataNode comments = new IIOMetadataNode("CommentExtensions");
                IIOMetadataNode comment = new IIOMetadataNode("CommentExtension");
                comment.setAttribute("value", "patch");
                comments.appendChild(comment);
                root.appendChild(comments);
            }
            metadata.mergeTree(GIF_IMAGE, root);
            writer.writeToSequence(new IIOImage(frame, null, metadata), param);
        }
        writer.endWriteSequence();
        // Closing the ImageIO stream flushes what it has buffered into out before the bytes are
        // taken.
        stream.close();
        return out.toByteArray();
    }

    /**
     * Reads every frame of the GIF as JimiReader does, and checks each against the canvas the
     * frames and their disposal methods give.
     */
    static void assertDecoded(int w, int h, byte[][] frames, int[][] places, String[] disposals,
        boolean interlaced) throws Exception {
        byte[] gif = imageIoGif(frames, places, disposals, interlaced);
        GifDecoder decoder = new GifDecoder();
        decoder.initDecoder(new ByteArrayInputStream(gif), new TestImages.Builder());
        // The expected picture as palette indexes. It starts all zero, and zero is also the index
        // that background disposal writes.
        byte[] canvas = new byte[w * h];
        // The canvas under the latest frame's rectangle, as it was before that frame was drawn,
        // kept for restoreToPrevious.
        byte[] saved = null;
        for (int i = 0; i < frames.length; i++) {
            int[] place = places[i];
            // A frame's disposal is applied only when the next frame comes, before that frame is
            // drawn. none and doNotDispose leave the canvas alone.
            if (i > 0) {
                // the disposal of the frame before
                int[] before = places[i - 1];
                for (int y = 0; y < before[3]; y++)
                    for (int x = 0; x < before[2]; x++) {
                        int at = (before[1] + y) * w + before[0] + x;
                        if (disposals[i - 1].equals("restoreToBackgroundColor"))
                            canvas[at] = 0;
                        else if (disposals[i - 1].equals("restoreToPrevious"))
                            canvas[at] = saved[y * before[2] + x];
                    }
            }
            // The area is saved before the frame is drawn over it, so restoreToPrevious can later
            // put back exactly what the frame covered.
            saved = new byte[place[2] * place[3]];
            for (int y = 0; y < place[3]; y++)
                for (int x = 0; x < place[2]; x++) {
                    int at = (place[1] + y) * w + place[0] + x;
                    saved[y * place[2] + x] = canvas[at];
                    canvas[at] = frames[i][y * place[2] + x];
                }

            // Bit 8 of the reader status must be set before each frame is read and must be clear
            // after the last, as checked at the end.
            assertTrue((decoder.getReaderStatus() & 8) != 0);
            // Each frame goes into a new target, and the full w by h area is grabbed, so what is
            // compared is the composed canvas and not only the frame's own rectangle.
            decoder.setTarget(new TestImages.Builder());
            JimiImageProducer producer = new JimiImageProducer(decoder);
            int[] delivered = TestImages.grab(producer, w, h);
            for (int p = 0; p < w * h; p++)
                assertEquals("frame " + i + " pixel " + p, PALETTE.getRGB(canvas[p] & 0xff), delivered[p]);
            JimiImage image = producer.getJimiImage();
            // The delay written for frame i, 10 * i, must come back as the image's delay property,
            // and only frame 1 carries the comment.
            assertEquals(new Integer(10 * i), image.getProperty("image delay"));
            assertEquals(i == 1 ? "patch" : null, image.getProperty("comment"));
        }
        assertFalse((decoder.getReaderStatus() & 8) != 0);
    }

    @Test
    public void theDecoderReadsSingleAndAnimatedGifs() throws Exception {
        int w = 100, h = 100;
        // One full-size interlaced frame of 256 colours tests the interlaced row order with no
        // disposal involved.
        assertDecoded(w, h, new byte[][] { noise(w * h, 256) }, new int[][] { { 0, 0, w, h } },
            new String[] { "none" }, true);

        // patches at offsets over the first frame; the second is put back afterwards and the
        // third cleared to the background
        w = 12;
        h = 10;
        byte[][] frames = { noise(w * h, 256), noise(5 * 4, 40), noise(4 * 3, 9), noise(2 * 2, 3) };
        // Every patch fits inside the 12 by 10 screen; for example, the third ends at column 6 + 4
        // = 10 and row 5 + 3 = 8. The final doNotDispose has no effect because no frame follows
        // it.
        int[][] places = { { 0, 0, w, h }, { 3, 2, 5, 4 }, { 6, 5, 4, 3 }, { 0, 0, 2, 2 } };
        String[] disposals = { "none", "restoreToPrevious", "restoreToBackgroundColor", "doNotDispose" };
        assertDecoded(w, h, frames, places, disposals, false);
    }

    @Test
    public void aUserMeetsTheKeyCheckAfterTheHeader() throws Exception {
        BufferedImage source = new BufferedImage(4, 3, BufferedImage.TYPE_BYTE_INDEXED, PALETTE);
        File gif = folder.newFile("a.gif");
        // ImageIO writes a real 4 by 3 GIF, so its header is valid and reading gets as far as the
        // key check.
        ImageIO.write(source, "gif", gif);

        PixelGrabber grabber = new PixelGrabber(Jimi.getImage(gif.getPath()), 0, 0, 4, 3, true);
        // grabPixels waits up to ten seconds and returns false, because the image ends in an error
        // or an abort instead of completing.
        assertFalse(grabber.grabPixels(10000));
        assertTrue((grabber.getStatus() & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0);
        assertTrue(Jimi.createJimiReader(gif.getPath()).getJimiImage().isAborted());

        File text = folder.newFile("b.gif");
        FileOutputStream out = new FileOutputStream(text);
        out.write("not an image".getBytes());
        out.close();
        try {
            // The header check comes before the key check, so a file that is not a GIF gives its
            // own message.
            Jimi.createJimiReader(text.getPath()).getJimiImage(0);
            fail();
        } catch (JimiException e) {
            assertEquals("Not a GIF", e.getMessage());
        }

        // a stream set after a file is what is read: the GIF reaches the key check
        JimiReader reader = Jimi.createJimiReader(text.getPath());
        // If the file were still being read, the message would be "Not a GIF" as above and not the
        // key message.
        reader.setSource(new FileInputStream(gif));
        try {
            reader.getJimiImage(0);
            fail();
        } catch (JimiException e) {
            assertEquals("Invalid Jimi key: this copy is not registered", e.getMessage());
        }
    }
}
