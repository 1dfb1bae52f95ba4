/*
 * Robolectric tests for the photo template tools: finding transparent holes in a template image as
 * placeholders, copying placeholders and images by an offset, and rendering photos into
 * placeholders under the template overlay. Helpers draw white templates with clear holes, build
 * placeholders and templates, and fill photos with bands of colour so output pixels show which
 * part of a photo landed where.
 */
package com.dallevel.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateRulesTest {

    /** A white image with transparent holes {left, top, width, height, degrees about the top-left corner}. */
    public static Bitmap template(int w, int h, int[]... holes) {
        // Opaque white everywhere except the holes, which the CLEAR mode makes fully transparent.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        Canvas c = new Canvas(b);
        Paint clear = new Paint();
        clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        for (int[] r : holes) {
            // Each hole's rotation is undone by restore, so the next hole is drawn unrotated.
            c.save();
            c.rotate(r.length > 4 ? r[4] : 0, r[0], r[1]);
            c.drawRect(r[0], r[1], r[0] + r[2], r[1] + r[3], clear);
            c.restore();
        }
        return b;
    }

    public static PhotoPlaceholder placeholder(int left, int top, int width, int height, double rotation, int photoIndex) {
        PhotoPlaceholder p = new PhotoPlaceholder();
        p.setLeft(left);
        p.setTop(top);
        p.setWidth(width);
        p.setHeight(height);
        p.setRotation(rotation);
        p.setPhotoIndex(photoIndex);
        return p;
    }

    /**
     * Five values so a single array comparison also checks the photo index.
     */
    static int[] box(PhotoPlaceholder p) {
        return new int[]{p.getLeft(), p.getTop(), p.getWidth(), p.getHeight(), p.getPhotoIndex()};
    }

    @Test
    public void oneHoleIsFoundWhereItWasDrawn() {
        List<PhotoPlaceholder> found = PlaceholderFinder.findPlaceholders(template(600, 400, new int[]{100, 50, 300, 200}));
        assertEquals(1, found.size());
        // A 300×200 hole at 100,50 is expected back as 299×199, one less than drawn in each size.
        assertArrayEquals(new int[]{100, 50, 299, 199, 0}, box(found.get(0)));
        assertEquals(0, found.get(0).getRotation(), 0);
    }

    @Test
    public void severalHolesAreNumberedColumnByColumnAndUnprobedOnesAreMissed() {
        // The 40×40 hole at 450,560 is expected to be missed. The three large holes are numbered
        // down the left column first: 100,100 is 0, 100,400 is 1, then 600,100 is 2.
        List<PhotoPlaceholder> found = PlaceholderFinder.findPlaceholders(template(1000, 750,
                new int[]{600, 100, 300, 200}, new int[]{100, 400, 300, 200}, new int[]{100, 100, 300, 200}, new int[]{450, 560, 40, 40}));
        assertEquals(3, found.size());
        assertArrayEquals(new int[]{100, 100, 299, 199, 0}, box(found.get(0)));
        assertArrayEquals(new int[]{100, 400, 299, 199, 1}, box(found.get(1)));
        assertArrayEquals(new int[]{600, 100, 299, 199, 2}, box(found.get(2)));
    }

    @Test
    public void aRotatedHoleGetsItsAngleAndAMargin() {
        // A 400×200 hole turned 20 degrees about 300,150 is expected to gain a 5 px margin on each
        // side: 295,145 and 410×210.
        List<PhotoPlaceholder> found = PlaceholderFinder.findPlaceholders(template(1000, 750, new int[]{300, 150, 400, 200, 20}));
        assertEquals(1, found.size());
        PhotoPlaceholder p = found.get(0);
        assertEquals(20, p.getRotation(), 1);
        assertEquals(410, p.getWidth(), 3);
        assertEquals(210, p.getHeight(), 3);
        assertEquals(295, p.getLeft(), 3);
        assertEquals(145, p.getTop(), 3);
        // Rotated back about the corner, 500,400 sits 273 px along and 166 px down the hole,
        // inside it. The point 650,200 lies inside the unrotated box yet 73 px above the turned
        // one, so bounds must follow the angle.
        assertTrue(PlaceholderFinder.withinBounds(500, 400, found));
        assertFalse(PlaceholderFinder.withinBounds(650, 200, found));
    }

    @Test
    public void aRotatedHoleWithItsTopCornerOnTheDiagonalKeepsItsAngle() {
        // The same hole moved to 200,200 must keep its 20 degree angle.
        List<PhotoPlaceholder> found = PlaceholderFinder.findPlaceholders(template(1000, 750, new int[]{200, 200, 400, 200, 20}));
        assertEquals(1, found.size());
        assertEquals(20, found.get(0).getRotation(), 1);
    }

    @Test
    public void duplicatorCopiesPlaceholdersAndImageByTheOffset() {
        PhotoPlaceholder logo = placeholder(10, 20, 30, 40, 0, 0);
        logo.setIsLogo(true);
        List<PhotoPlaceholder> list = new ArrayList<PhotoPlaceholder>(Arrays.asList(placeholder(1, 2, 3, 4, 0, 1), logo));
        // Copies are appended after the originals and shifted down by 100: 1,2 becomes 1,102 and
        // the logo's top 20 becomes 120, with photo index and logo flag kept.
        TemplateDuplicator.duplicateTemplateVertical(list, 100);
        assertEquals(4, list.size());
        assertArrayEquals(new int[]{1, 102, 3, 4, 1}, box(list.get(2)));
        assertTrue(list.get(3).isLogo());
        assertEquals(120, list.get(3).getTop());

        // A 50×20 image with a clear strip over x 0 to 9.
        Bitmap src = template(50, 20, new int[]{0, 0, 10, 20});
        Bitmap side = TemplateDuplicator.duplicateBitmapHorizontal(src);
        Bitmap stacked = TemplateDuplicator.duplicateBitmapVertical(src);
        assertEquals(100, side.getWidth());
        assertEquals(40, stacked.getHeight());
        // In the side-by-side copy the second half starts at x 50, so its strip covers x 50 to 59:
        // 55 is clear and 65 white.
        assertEquals(0, Color.alpha(side.getPixel(55, 10)));
        assertEquals(Color.WHITE, side.getPixel(65, 10));
        // Stacked, the second copy starts at y 20, so 5,30 falls in its strip.
        assertEquals(0, Color.alpha(stacked.getPixel(5, 30)));
    }

    /** Equal bands of colour from top to bottom. */
    static Bitmap bands(int w, int h, int... colors) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.setPixel(x, y, colors[y * colors.length / h]);
        return b;
    }

    public static PhotoTemplate photoTemplate(int w, int h, PhotoPlaceholder... placeholders) {
        PhotoTemplate t = new PhotoTemplate();
        t.setWidth(w);
        t.setHeight(h);
        // One photo slot per placeholder given.
        t.setNumPhotos(placeholders.length);
        t.setPlaceholders(new ArrayList<PhotoPlaceholder>(Arrays.asList(placeholders)));
        return t;
    }

    @Test
    public void rendererCropsThePhotoToFillItsPlaceholder() {
        PhotoTemplate t = photoTemplate(400, 200, placeholder(0, 0, 200, 100, 0, 0));
        // A 300×300 photo for a 200×100 slot scales by 2/3 to 200×200 and keeps its middle 100
        // rows. That is source rows 75 to 225: mostly green, red near the top, blue near the
        // bottom.
        List<Object> photos = new ArrayList<Object>(Arrays.asList(bands(300, 300, Color.RED, Color.GREEN, Color.BLUE)));
        Bitmap out = TemplateRenderer.renderTemplate(t, photos, RuntimeEnvironment.getApplication());
        assertEquals(Color.GREEN, out.getPixel(10, 50));
        assertEquals(Color.GREEN, out.getPixel(190, 50));
        assertEquals(Color.RED, out.getPixel(100, 2));
        assertEquals(Color.BLUE, out.getPixel(100, 97));
        // Outside the placeholder the output is expected to stay white.
        assertEquals(Color.WHITE, out.getPixel(300, 50));
    }

    @Test
    public void rendererTurnsThePhotoAboutThePlaceholderCornerAndDrawsTheOverlay() {
        // A 90 degree turn about the corner 200,0 maps the box onto x 100 to 200, so the red top
        // half lands on x 150 to 200 and the blue half on x 100 to 150.
        PhotoTemplate t = photoTemplate(400, 200, placeholder(200, 0, 100, 100, 90, 0));
        t.setTemplateImage(template(400, 200, new int[]{150, 0, 50, 100}));
        List<Object> photos = new ArrayList<Object>(Arrays.asList(bands(100, 100, Color.RED, Color.BLUE)));
        Bitmap out = TemplateRenderer.renderTemplate(t, photos, RuntimeEnvironment.getApplication());
        // Red shows through the overlay's hole, while the blue half at 125 and the empty unrotated
        // area at 250 stay under opaque white.
        assertEquals(Color.RED, out.getPixel(175, 50));
        assertEquals(Color.WHITE, out.getPixel(125, 50));
        assertEquals(Color.WHITE, out.getPixel(250, 50));
    }

    @Test
    public void aLogoBeforeAPhotoWithTheSameIndexLeavesThePhotoInItsPlace() {
        PhotoPlaceholder logo = placeholder(0, 0, 100, 100, 0, 0);
        logo.setIsLogo(true);
        // Logo and photo share index 0; the logo is expected to take the logo image and not use up
        // photo 0, which still fills the second slot.
        PhotoTemplate t = photoTemplate(200, 100, logo, placeholder(100, 0, 100, 100, 0, 0));
        t.setLogoImage(bands(100, 100, Color.BLUE));
        List<Object> photos = new ArrayList<Object>(Arrays.asList(bands(100, 100, Color.RED)));
        Bitmap out = TemplateRenderer.renderTemplate(t, photos, RuntimeEnvironment.getApplication());
        assertEquals(Color.BLUE, out.getPixel(50, 50));
        assertEquals(Color.RED, out.getPixel(150, 50));
    }
}
