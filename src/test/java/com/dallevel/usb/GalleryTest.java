/*
 * Checks the album grid and the pager by building photo files with chosen modification times,
 * which fix their order, then storing settings and building the activities. install makes a
 * package look launchable so that its share button can appear. shown reports which share and
 * delete buttons are visible. The tests assert ordering, the labels, the selection that is shared,
 * deletion with its confirmation, and which actions each combination of settings, installed apps
 * and file types allows.
 */
package com.dallevel.usb;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.dallevel.usb.view.MyViewPager;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The gallery grid (ImagePagerActivity) and pager (GalleryActivity) over the album folder. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86_400_000L;

    /**
     * Creates the "slr booth" folder under the public Pictures directory if needed. The file
     * always holds the same four bytes, so the name's extension and the modification time are what
     * tell the photos apart.
     */
    static File photo(String name, long modified) throws Exception {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "slr booth");
        album.mkdirs();
        File f = new File(album, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        f.setLastModified(modified);
        return f;
    }

    /** Stores the settings (strings, "true"/"false" as booleans) and plays the host's part. */
    static void settings(String... prefs) {
        Host.prepare();
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1].matches("true|false")) e.putBoolean(prefs[i], Boolean.parseBoolean(prefs[i + 1]));
            else e.putString(prefs[i], prefs[i + 1]);
        }
        e.commit();
    }

    /** Makes the package launchable, as an installed app is. */
    static void install(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
    }

    /**
     * visible() attaches the window so the GridView lays out its cells; check and getChildAt work
     * on those child views.
     */
    static ImagePagerActivity grid() {
        return Robolectric.buildActivity(ImagePagerActivity.class).setup().visible().get();
    }

    /**
     * The pager opens at the album position passed as the "index" extra.
     */
    static GalleryActivity pager(int index) {
        return Robolectric.buildActivity(GalleryActivity.class, new Intent().putExtra("index", index)).setup().visible().get();
    }

    /**
     * position is a child index of the grid, which matches the album position while every cell is
     * laid out.
     */
    static void check(ImagePagerActivity grid, int position) {
        GridView cells = grid.findViewById(R.id.gridview);
        ((CheckBox) cells.getChildAt(position).findViewById(R.id.checkbox)).setChecked(true);
    }

    /** The visible share and delete buttons; a button removed from the row is not found. */
    static List<String> shown(android.app.Activity a) {
        List<String> names = new java.util.ArrayList<>();
        for (int id : new int[]{R.id.emailButton, R.id.smsButton, R.id.qrButton, R.id.printButton, R.id.twitterButton, R.id.instagramButton, R.id.fbButton, R.id.deleteButton}) {
            View v = a.findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) names.add(a.getResources().getResourceEntryName(id));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void galleryShowsAlbumNewestFirstAndATapOpensThePagerAtThatPhoto() throws Exception {
        long now = System.currentTimeMillis();
        // Newest first gives b.jpg (1 day), then c.webp (10 days), then a.jpg (30 days), at
        // positions 0, 1 and 2.
        File oldest = photo("a.jpg", now - 30 * DAY);
        File newest = photo("b.jpg", now - DAY);
        File anim = photo("c.webp", now - 10 * DAY);
        settings("albumName", "SLR Booth");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.gallery(null);
        // The intent MainActivity started is reused, so the grid gets whatever extras the gallery
        // button sends.
        Intent opened = shadowOf(main).getNextStartedActivity();
        ImagePagerActivity grid = Robolectric.buildActivity(ImagePagerActivity.class, opened).setup().visible().get();

        assertEquals("SLR Booth", ((TextView) grid.findViewById(R.id.album_text)).getText().toString());
        assertEquals("3 photos", ((TextView) grid.findViewById(R.id.photo_count_text)).getText().toString());
        // The date label shows the oldest photo's date in the default date format.
        assertEquals(SimpleDateFormat.getDateInstance().format(new Date(oldest.lastModified())), ((TextView) grid.findViewById(R.id.date_text)).getText().toString());
        GridView cells = grid.findViewById(R.id.gridview);
        assertEquals(3, cells.getChildCount());
        // the WebP cell is a Fresco view with its own controller
        SimpleDraweeView drawee = (SimpleDraweeView) cells.getChildAt(1).findViewById(R.id.imageView);
        assertNotNull(drawee.getController());

        // The action row stays INVISIBLE until a cell is checked.
        View actions = grid.findViewById(R.id.photoButtonLayout);
        assertEquals(View.INVISIBLE, actions.getVisibility());
        check(grid, 0);
        assertEquals(View.VISIBLE, actions.getVisibility());
        assertEquals(Arrays.asList(newest), grid.getFilesToShare());
        assertEquals(Arrays.asList("emailButton", "fbButton", "printButton", "qrButton"), shown(grid));

        // Tapping cell 1 (c.webp) must start the pager at item 1 with that file to share.
        cells.getChildAt(1).findViewById(R.id.imageView).performClick();
        Intent tapped = shadowOf(grid).getNextStartedActivity();
        GalleryActivity pager = Robolectric.buildActivity(GalleryActivity.class, tapped).setup().visible().get();
        assertEquals(1, ((MyViewPager) pager.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(Arrays.asList(anim), pager.getFilesToShare());
        main.exitApp();
    }

    @Test
    public void pagerDeleteAsksRemovesFileAndPageAndHidesActionsWhenNoneLeft() throws Exception {
        // b.jpg is newer, so it is page 0 and a.jpg is page 1; pager(1) opens a.jpg.
        File first = photo("b.jpg", 2_000_000_000_000L);
        File second = photo("a.jpg", 1_000_000_000_000L);
        settings();
        GalleryActivity pager = pager(1);
        MyViewPager pages = pager.findViewById(R.id.view_pager);
        assertEquals(Arrays.asList(second), pager.getFilesToShare());

        pager.findViewById(R.id.deleteButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete this photo?", shadowOf(ask).getMessage().toString());
        // Confirms the deletion; idling the main looper runs any work the confirmation posted.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(second.exists());
        // One page is left, now showing b.jpg, and the delete button is still offered.
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals(Arrays.asList(first), pager.getFilesToShare());
        assertTrue(shown(pager).contains("deleteButton"));

        pager.deleteClick(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(first.exists());
        assertEquals(0, pages.getAdapter().getCount());
        // Once the last photo is deleted, no share or delete button is visible.
        assertEquals(Collections.emptyList(), shown(pager));
    }

    @Test
    public void gridOffersOnlyTheActionsTheSettingsAndSelectionAllow() throws Exception {
        // a.jpg is newer, so it is cell 0, and b.gif is cell 1.
        photo("a.jpg", 2_000_000_000_000L);
        photo("b.gif", 1_000_000_000_000L);
        // With the package resolvable, the Instagram button can appear.
        install("com.instagram.android");
        settings("twitter_token", "t", "usePhotosEmail", "false", "allowFacebookInGallery", "false");
        ImagePagerActivity grid = grid();
        check(grid, 0);
        // no e-mail account and no service e-mail, Facebook switched off, no telephony in the free version
        assertEquals(Arrays.asList("instagramButton", "printButton", "qrButton", "twitterButton"), shown(grid));
        assertFalse(grid.isWebpSelected());

        check(grid, 1);
        // an animation cannot be printed, tweeted or posted to Instagram; QR takes one photo only
        assertTrue(grid.isWebpSelected());
        assertEquals(Collections.emptyList(), shown(grid));
    }

    @Test
    public void pagerOffersOnlyTheActionsTheSettingsAndPhotoAllow() throws Exception {
        photo("b.webp", 2_000_000_000_000L);
        photo("a.jpg", 1_000_000_000_000L);
        // Telephony is switched on here, which this test's expected list shows as the SMS button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        settings("allowDeleteInGallery", "false", "allowQRInGallery", "false");
        // b.webp is the newer file, so pager(0) opens it.
        GalleryActivity pager = pager(0);
        assertTrue(pager.isWebpSelected());
        // a WebP is not offered to Facebook or the printer here; e-mail goes through the service by default
        assertEquals(Arrays.asList("emailButton", "smsButton"), shown(pager));
    }
}
