/*
 * Drives the layout and background chooser, the layout editor and the session screen under
 * Robolectric. Each test checks what is shown, what is written to the app's files directory and
 * what is stored in the default shared preferences. Shared helpers carry most of the work: setPaid
 * switches the billing list between paid and free, image writes a test PNG to external storage,
 * and importFile walks that PNG through the file chooser into the activity. The grid, tap,
 * longPress and press helpers act on the two grids and their dialogs. Imports follow the four
 * built-in layouts, so when paid the first import sits at index 4. The template cache is cleared
 * around every test, so each lookup after a clear rebuilds layouts from disk.
 */
package com.dallevel.usb;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dallevel.template.PhotoPlaceholder;
import com.dallevel.template.PhotoTemplate;
import com.dallevel.template.TemplateManager;
import com.dallevel.template.TemplateRulesTest;
import com.dallevel.usb.view.CountdownImageView;
import com.dallevel.usb.view.TemplatePlaceholderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import br.com.thinkti.android.filechooser.FileChooser;
import stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateSelectActivityTest {

    /**
     * Reaches the static purchasedSkus list in BillingService by reflection and empties it; with
     * "pro" added the tests see the paid features, such as four layouts instead of two. Because
     * the list is static, the change outlives the test unless it is reset.
     */
    @SuppressWarnings("unchecked")
    static void setPaid(boolean paid) throws Exception {
        Field f = com.dallevel.usb.util.BillingService.class.getDeclaredField("purchasedSkus");
        f.setAccessible(true);
        List<String> skus = (List<String>) f.get(null);
        skus.clear();
        if (paid) skus.add("pro");
    }

    /**
     * TemplateManager caches templates statically, so clearing on both sides keeps one test's
     * imports out of the next test's lists.
     */
    @Before public void clear() { TemplateManager.clearCache(); }
    /**
     * Also returns to the free state, since setPaid changed a static list.
     */
    @After public void unpaid() throws Exception { setPaid(false); TemplateManager.clearCache(); }

    /**
     * Choices are kept here as strings, under photoLayoutIndex for the layout and
     * photoBackgroundIndex for the background.
     */
    static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()); }

    /** A white image with transparent holes, where the file chooser starts. */
    static File image(String name, int w, int h, int[]... holes) throws Exception {
        // Each hole is {left, top, width, height}: a 300 by 200 hole at (100, 100) is read back
        // below as a placeholder at (100, 100) of 299 by 199.
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        // PNG is lossless and keeps alpha, so the transparent holes arrive as drawn.
        try (FileOutputStream out = new FileOutputStream(f)) { TemplateRulesTest.template(w, h, holes).compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    /**
     * Creates, starts and resumes the chooser without an intent.
     */
    static TemplateSelectActivity open() { return Robolectric.buildActivity(TemplateSelectActivity.class).setup().get(); }

    /** The import button, the file chooser stand-in picking the file by name, and its result back. */
    static void importFile(TemplateSelectActivity select, File file) {
        // The import button's handler; when paid it starts the file chooser for a result, and that
        // request is taken next.
        select.pickFile(null);
        Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, pick).setup().get();
        // The chooser's list is the first child of its content view and its items are file names;
        // every item equal to the wanted name is clicked.
        ListView list = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++)
            if (file.getName().equals(list.getItemAtPosition(i))) shadowOf(list).performItemClick(i);
        // Delivers the chooser's result code and intent back to the chooser activity as its
        // activity result, the way the system would.
        shadowOf(select).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Drops the recorded launches, so a later getNextStartedActivity in a test sees only what
        // was started after the import.
        shadowOf(select).clearNextStartedActivities();
    }

    static GridView grid(TemplateSelectActivity select, boolean backgrounds) {
        // true picks the background grid and false the layout grid.
        return select.findViewById(backgrounds ? R.id.backgroundGridView : R.id.templateGridView);
    }

    static void tap(GridView grid, int position) {
        // Clicks by position with no cell view, which is how the grid's item-click listener
        // receives it.
        grid.performItemClick(null, position, 0);
    }

    /**
     * Calls the long-click listener directly rather than through a touch, then returns the latest
     * dialog. That value is null when no dialog has been shown yet in the test, as for the
     * built-in layout at index 3 further down.
     */
    static AlertDialog longPress(GridView grid, int position) {
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the button's handler posted to the main looper before the test checks
        // files and preferences.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void chosenLayoutIsMarkedAndUsedByTheNextSession() throws Exception {
        setPaid(true);
        Host.prepare();
        // MainActivity is set up first so that chooseTemplate can start the chooser from it, and
        // it is paused and stopped while the chooser runs.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.chooseTemplate(null);
        Intent next = shadowOf(main).getNextStartedActivity();
        mc.pause().stop();
        TemplateSelectActivity select = Robolectric.buildActivity(TemplateSelectActivity.class, next).setup().get();
        GridView grid = grid(select, false);
        // Paid, with no imports: the four built-in layouts.
        assertEquals(4, grid.getAdapter().getCount());
        tap(grid, 1);
        assertEquals("1", prefs().getString("photoLayoutIndex", null));
        // The chosen cell is marked with a colour filter and the other cells carry none.
        assertNotNull(((ImageView) grid.getAdapter().getView(1, null, grid)).getColorFilter());
        assertNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getColorFilter());
        select.back(null);
        // Restarting MainActivity makes it read the stored choice again; the live view then holds
        // the very same cached template object, one that takes 4 photos.
        mc.restart().start().resume();
        CountdownImageView live = main.findViewById(R.id.liveView);
        assertSame(TemplateManager.getRegularTemplates(main).get(1), live.getTemplate());
        assertEquals(4, live.getTemplate().getNumPhotos());
    }

    @Test
    public void freeVersionOffersSingleAndVideoAndAsksForTheFullVersionToImportOrCreate() {
        TemplateSelectActivity select = open();
        GridView grid = grid(select, false);
        // Unpaid: only two layouts, the second of which records video.
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(TemplateManager.getRegularTemplates(select).get(1).getIsVideo());
        select.pickFile(null);
        assertEquals(select.getString(R.string.getFullVersion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Cleared so that the second title check reads the dialog shown by createNew, not the one
        // from pickFile.
        ShadowAlertDialog.reset();
        select.createNew(null);
        assertEquals(select.getString(R.string.getFullVersion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Neither button started an activity in the free state.
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void importedTemplateHasTheDrawnHolesAndIsReadBackOnTheNextStart() throws Exception {
        setPaid(true);
        File png = image("two.png", 1000, 750, new int[]{100, 100, 300, 200}, new int[]{550, 400, 300, 200});
        TemplateSelectActivity select = open();
        importFile(select, png);
        // The import copies the image into the files directory under its own name and writes a
        // same-named .xml beside it.
        File copy = new File(select.getFilesDir(), "two.png");
        assertTrue(copy.exists());
        assertTrue(new File(select.getFilesDir(), "two.xml").exists());
        // The 4 built-in layouts plus the import.
        assertEquals(5, grid(select, false).getAdapter().getCount());

        // After clearing, the lookup rebuilds the layout from the saved files instead of reusing
        // the object made at import.
        TemplateManager.clearCache();
        PhotoTemplate t = TemplateManager.getRegularTemplates(select).get(4);
        assertEquals(copy.getAbsolutePath(), t.getTemplateFileLocation());
        assertEquals(2, t.getNumPhotos());
        PhotoPlaceholder a = t.getPlaceholders().get(0), b = t.getPlaceholders().get(1);
        // Each 300 by 200 hole comes back one pixel smaller in each size, 299 by 199, at the same
        // corner, and photo indexes follow the order of the holes.
        assertArrayEquals(new int[]{100, 100, 299, 199, 0}, new int[]{a.getLeft(), a.getTop(), a.getWidth(), a.getHeight(), a.getPhotoIndex()});
        assertArrayEquals(new int[]{550, 400, 299, 199, 1}, new int[]{b.getLeft(), b.getTop(), b.getWidth(), b.getHeight(), b.getPhotoIndex()});
    }

    @Test
    public void stripsAreDuplicatedSideBySideOrStacked() throws Exception {
        setPaid(true);
        TemplateSelectActivity select = open();
        importFile(select, image("tall.png", 300, 1000, new int[]{50, 100, 200, 150}, new int[]{50, 600, 200, 150}));
        importFile(select, image("wide.png", 1000, 300, new int[]{100, 50, 200, 150}));
        // They were imported in this order, so tall lands at 4 and wide at 5.
        PhotoTemplate tall = TemplateManager.getRegularTemplates(select).get(4);
        PhotoTemplate wide = TemplateManager.getRegularTemplates(select).get(5);
        // The 300-wide strip is doubled side by side, giving a width of 600. Its two holes become
        // 4 placeholders, yet it still takes 2 photos. The copy of the first hole starts at 50 +
        // 300 = 350, and the last copy takes photo 1.
        assertEquals(600, tall.getWidth());
        assertEquals(4, tall.getPlaceholders().size());
        assertEquals(2, tall.getNumPhotos());
        assertEquals(350, tall.getPlaceholders().get(2).getLeft());
        assertEquals(1, tall.getPlaceholders().get(3).getPhotoIndex());
        // The 300-high strip is stacked instead, giving a height of 600. Its one hole is copied
        // 300 lower, to 50 + 300 = 350, and it still takes 1 photo.
        assertEquals(600, wide.getHeight());
        assertEquals(350, wide.getPlaceholders().get(1).getTop());
        assertEquals(1, wide.getNumPhotos());
        // The doubling is written into the stored image as well, not only into the placeholders.
        assertEquals(600, android.graphics.BitmapFactory.decodeFile(tall.getTemplateFileLocation()).getWidth());
    }

    @Test
    public void backgroundIsChosenAndASecondTapClearsIt() throws Exception {
        setPaid(true);
        TemplateSelectActivity select = open();
        // An image with no holes becomes a background, not a layout.
        importFile(select, image("beach.jpg", 600, 400));
        GridView grid = grid(select, true);
        assertEquals(1, grid.getAdapter().getCount());
        tap(grid, 0);
        assertEquals("0", prefs().getString("photoBackgroundIndex", null));
        assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid)).getColorFilter());
        // Tapping the chosen background again removes the key rather than storing another value.
        tap(grid, 0);
        assertFalse(prefs().contains("photoBackgroundIndex"));
    }

    /**
     * Builds one MotionEvent at the current uptime with one pointer per point, and gives the
     * pointers ids 0, 1 and so on in order, so a finger keeps its id across the events of a
     * gesture. Callers put pointer index 1 into the action for the second finger's down and up.
     */
    static MotionEvent touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        // Meta and button state are 0, x and y precision are 1, and device id, edge flags, source
        // and flags are 0.
        return MotionEvent.obtain(now, now, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void editMovesAndScalesPlaceholdersAndSavesTheXml() throws Exception {
        setPaid(true);
        TemplateSelectActivity select = open();
        importFile(select, image("edit.png", 1000, 750, new int[]{100, 100, 300, 200}, new int[]{550, 400, 300, 200}));
        // Long-pressing the imported layout at index 4 opens its dialog, and the neutral button
        // starts the editor for it.
        press(longPress(grid(select, false), 4), AlertDialog.BUTTON_NEUTRAL);
        Intent intent = shadowOf(select).getNextStartedActivity();
        assertEquals(4, intent.getIntExtra("templateIndex", -1));
        // visible() attaches the window, so the editor's views are laid out before the image
        // matrix is read.
        TemplateEditActivity edit = Robolectric.buildActivity(TemplateEditActivity.class, intent).setup().visible().get();
        ImageView view = (ImageView) ((FrameLayout) edit.findViewById(R.id.templateEditFrame)).getChildAt(0);
        float[] m = new float[9];
        // In the image matrix, m[0] is the x scale and m[2] and m[5] are the x and y offsets;
        // below, a template point maps to the screen as point × s + offset.
        view.getImageMatrix().getValues(m);
        float s = m[0], tx = m[2], ty = m[5];
        // drag the first placeholder by 100 x 60 screen pixels: it moves half of that
        float x = 250 * s + tx, y = 200 * s + ty;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[]{x, y}));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[]{x + 100, y + 60}));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[]{x + 100, y + 60}));
        // pinch the second one and then the first
        for (float[] c : new float[][]{{700 * s + tx, 500 * s + ty}, {300 * s + tx, 250 * s + ty}}) {
            float cx = c[0], cy = c[1];
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[]{cx, cy}));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{cx, cy}, new float[]{cx + 200, cy}));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[]{cx, cy}, new float[]{cx + 300, cy}));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[]{cx, cy}, new float[]{cx + 360, cy}));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{cx, cy}, new float[]{cx + 360, cy}));
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[]{cx, cy}));
        }
        // Saving writes the placeholders back to the layout's .xml and finishes the editor.
        edit.save(null);
        assertTrue(edit.isFinishing());
        TemplateManager.clearCache();
        PhotoTemplate t = TemplateManager.getRegularTemplates(select).get(4);
        PhotoPlaceholder a = t.getPlaceholders().get(0), b = t.getPlaceholders().get(1);
        // The drag shows up as 50 by 30 screen pixels divided by the scale. Each pinch grows 299
        // by 199 to 328 by 218, about 1.1 times, and leaves the corner where it was.
        assertArrayEquals(new int[]{100 + (int) (50 / s), 100 + (int) (30 / s), 328, 218}, new int[]{a.getLeft(), a.getTop(), a.getWidth(), a.getHeight()});
        assertArrayEquals(new int[]{550, 400, 328, 218}, new int[]{b.getLeft(), b.getTop(), b.getWidth(), b.getHeight()});
    }

    @Test
    public void placeholdersAreDrawnTurnedAboutTheirCornerAndTouchedInTheViewsOwnPlace() {
        // Placeholder 0 is 100 by 50 at (200, 100) with a turn of 90; placeholder 1 is 100 by 100
        // at (300, 300) with no turn.
        PhotoTemplate t = TemplateRulesTest.photoTemplate(1000, 700, TemplateRulesTest.placeholder(200, 100, 100, 50, 90, 0), TemplateRulesTest.placeholder(300, 300, 100, 100, 0, 1));
        TemplatePlaceholderView view = new TemplatePlaceholderView(RuntimeEnvironment.getApplication(), t);
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        FrameLayout.LayoutParams below = new FrameLayout.LayoutParams(1000, 700);
        // The view sits 100 px below the top of the frame, so a frame point is the view point plus
        // 100 in y.
        below.topMargin = 100;
        frame.addView(view, below);
        frame.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 1000, 800);
        Bitmap b = Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        // Turned clockwise about its corner (200, 100), the 100 by 50 box covers x 150 to 200 and
        // y 100 to 200. That area holds pixel (155, 190), which the unturned box would not reach.
        view.draw(new Canvas(b));
        assertNotEquals(Color.WHITE, b.getPixel(155, 190));
        assertNotEquals(Color.WHITE, b.getPixel(305, 305));
        // pinch the second one 100 px below the top of the frame, then keep moving one finger
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[]{350, 450}));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{350, 450}, new float[]{550, 450}));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[]{350, 450}, new float[]{650, 450}));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[]{350, 450}, new float[]{710, 450}));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[]{350, 450}, new float[]{710, 450}));
        // A one-finger move at the same spot after the second finger lifts must leave the
        // placeholder where it is.
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[]{350, 450}));
        frame.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[]{350, 450}));
        PhotoPlaceholder p = t.getPlaceholders().get(1);
        // The same 200, 300, 360 px pinch as in the editor test grows 100 by 100 to 110 by 110 and
        // keeps the corner at (300, 300); the change lands on the template object itself.
        assertArrayEquals(new int[]{300, 300, 110, 110}, new int[]{p.getLeft(), p.getTop(), p.getWidth(), p.getHeight()});
    }

    @Test
    public void deleteRemovesImageAndXmlAndShiftsTheSelection() throws Exception {
        setPaid(true);
        TemplateSelectActivity select = open();
        // Holes of 50 and 60 px come back 49 and 59 wide, which tells the two imports apart after
        // the delete.
        importFile(select, image("a.png", 250, 250, new int[]{100, 100, 50, 50}));
        importFile(select, image("b.png", 250, 250, new int[]{100, 100, 60, 60}));
        // b.png, at index 5, is chosen before a.png at index 4 is deleted.
        tap(grid(select, false), 5);
        press(longPress(grid(select, false), 4), AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(select.getFilesDir(), "a.png").exists());
        assertFalse(new File(select.getFilesDir(), "a.xml").exists());
        assertEquals(5, grid(select, false).getAdapter().getCount());
        // The choice moves down with b.png from 5 to 4, and index 4 now holds the placeholder that
        // is 59 wide.
        assertEquals("4", prefs().getString("photoLayoutIndex", null));
        assertEquals(59, TemplateManager.getRegularTemplates(select).get(4).getPlaceholders().get(0).getWidth());
    }

    @Test
    public void createOpensTheEditorLinkOrShowsItOnATv() throws Exception {
        setPaid(true);
        TemplateSelectActivity select = open();
        select.createNew(null);
        // When not on a TV, the editor address is opened with a view intent.
        Intent view = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://templates.app-vendor.example/editor", view.getDataString());
        // On a TV the same address is shown as a dialog message instead, and no activity starts.
        shadowOf((UiModeManager) select.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        select.createNew(null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("http://templates.app-vendor.example/editor"));
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    /**
     * A solid 600 by 400 colour block, saved as PNG when the name ends in png and otherwise as
     * JPEG at quality 95.
     */
    static File photo(File dir, String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(name.endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out); }
        return f;
    }

    /**
     * Checks that red, green and blue are each within 19 of the expected colour, which allows for
     * JPEG loss; alpha is not compared.
     */
    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 20 && Math.abs(Color.green(expected) - Color.green(actual)) < 20 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 20;
    }

    @Test
    public void filmstripCompositeTakesThePhotosAndTheChosenLogoAndIsSaved() throws Exception {
        setPaid(true);
        Host.prepare();
        // The album directory that receives both the session photos and the composite.
        File album = MainActivity.getAlbumStorageDir("SLR Booth", prefs(), RuntimeEnvironment.getApplication());
        // Chooses layout index 2 and stores under filePicker the path of a red PNG, which the
        // composite is checked for below.
        prefs().edit().putString("photoLayoutIndex", "2").putString("filePicker", photo(Environment.getExternalStorageDirectory(), "logo.png", Color.RED).getAbsolutePath()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        CountdownImageView live = main.findViewById(R.id.liveView);
        int[] colors = {Color.BLUE, Color.GREEN, Color.YELLOW, Color.CYAN};
        // Four photos of different colours are added to the live view's file list in the order p0
        // to p3.
        for (int i = 0; i < 4; i++) live.getFilenames().add(photo(album, "p" + i + ".jpg", colors[i]).getAbsolutePath());
        main.okClick(null);
        // The composite is named after the photos, last added first, joined by underscores.
        File composite = new File(album, "p3_p2_p1_p0.jpg");
        // Composing runs off the test thread, so the test waits up to 100 × 100 ms = 10 s for the
        // file, and then another 500 ms before decoding it.
        for (int i = 0; i < 100 && !composite.exists(); i++) Thread.sleep(100);
        Thread.sleep(500);
        Bitmap b = android.graphics.BitmapFactory.decodeFile(composite.getAbsolutePath());
        // 1800 by 2700: two columns, sampled at x 450 and x 1350, each stacking the four photos in
        // the order they were added.
        assertEquals(1800, b.getWidth());
        assertEquals(2700, b.getHeight());
        // The row tops; each row is sampled 247 px lower, inside its photo.
        int[] tops = {20, 555, 1089, 1624};
        for (int i = 0; i < 4; i++) {
            assertTrue(near(colors[i], b.getPixel(450, tops[i] + 247)));
            assertTrue(near(colors[i], b.getPixel(1350, tops[i] + 247)));
        }
        // The red logo appears at the bottom of both columns, at y 2421.
        assertTrue(near(Color.RED, b.getPixel(455, 2421)));
        assertTrue(near(Color.RED, b.getPixel(1343, 2421)));
    }

    @Test
    public void deletingTheChosenLayoutFallsBackToTheFirstAndTheChosenBackgroundIsCleared() throws Exception {
        setPaid(true);
        TemplateSelectActivity select = open();
        importFile(select, image("c.png", 250, 250, new int[]{100, 100, 50, 50}));
        importFile(select, image("sky.png", 250, 250));
        // The built-in layout at index 3 offers no dialog on long press.
        assertNull(longPress(grid(select, false), 3));
        tap(grid(select, false), 4);
        tap(grid(select, true), 0);
        // Deleting the chosen layout at index 4 resets the choice to the first layout, "0".
        press(longPress(grid(select, false), 4), AlertDialog.BUTTON_POSITIVE);
        assertEquals("0", prefs().getString("photoLayoutIndex", null));
        // Deleting the chosen background clears its key, its .xml and its grid cell.
        press(longPress(grid(select, true), 0), AlertDialog.BUTTON_POSITIVE);
        assertFalse(prefs().contains("photoBackgroundIndex"));
        assertFalse(new File(select.getFilesDir(), "sky.xml").exists());
        assertEquals(0, grid(select, true).getAdapter().getCount());
    }

    @Test
    public void xmlPathReplacesEachOfferedImageExtension() {
        // Lower-case and mixed-case extensions all map to .xml; only the extension changes and the
        // directory is kept.
        for (String ext : new String[]{".png", ".jpeg", ".jpg", ".gif", ".PNG", ".JPG", ".Gif"})
            assertEquals("/files/a.xml", TemplateSelectActivity.getXmlPath("/files/a" + ext));
    }
}
