package com.dallevel.usb.util;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.w3c.dom.Element;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGIFWriterTest {

    @Test
    public void framesDecodeBackToTheirPixelsSizesAndDelaysWithEitherPalette() throws Exception {
        // 255 colours on the 15-bit grid (256 with the second frame's), scattered: the LZW table fills up
        int[] noise = new int[128 * 96];
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) {
            int c = random.nextInt(255);
            noise[i] = 0xFF000000 | (c & 0xE0) << 16 | (c & 0x1C) << 11 | (c & 0x03) << 6;
        }
        Bitmap first = Bitmap.createBitmap(noise, 128, 96, Bitmap.Config.ARGB_8888);
        Bitmap second = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        second.eraseColor(0xFF3050F8);

        for (boolean global : new boolean[]{true, false}) {
            ByteArrayOutputStream gif = new ByteArrayOutputStream();
            new AnimatedGIFWriter(global).writeAnimatedGIF(new Bitmap[]{first, second}, new int[]{750, 1200}, gif);
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(gif.toByteArray())));
            assertEquals(2, reader.getNumImages(true));

            BufferedImage one = reader.read(0);
            assertEquals(128, one.getWidth());
            for (int i = 0; i < noise.length; i++) {
                // each colour comes back as the centre of its 15-bit bucket
                assertEquals(noise[i] | 0x040404, one.getRGB(i % 128, i / 128));
            }
            BufferedImage two = reader.read(1);
            assertEquals(40, two.getWidth());
            assertEquals(30, two.getHeight());
            assertEquals(0xFF3454FC, two.getRGB(39, 29));
            assertEquals("75", delay(reader, 0));
            assertEquals("120", delay(reader, 1));
        }
    }

    private static String delay(ImageReader reader, int frame) throws Exception {
        Element tree = (Element) reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
        return ((Element) tree.getElementsByTagName("GraphicControlExtension").item(0)).getAttribute("delayTime");
    }
}
