package com.dallevel.usb;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.concurrent.TimeUnit;

import stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    static File album() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "slr booth");
    }

    static File photo(String name, long modified) throws Exception {
        File f = new File(album(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void explore() throws Exception {
        Host.prepare();
        File a = photo("a.jpg", 1_000_000_000_000L);
        File b = photo("b.jpg", 1_600_000_000_000L);
        File c = photo("c.webp", 1_300_000_000_000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        main.gallery(null);
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("NEXT " + next);
        ImagePagerActivity grid = Robolectric.buildActivity(ImagePagerActivity.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        GridView gv = grid.findViewById(R.id.gridview);
        System.out.println("count " + gv.getAdapter().getCount() + " children " + gv.getChildCount());
        System.out.println(((TextView) grid.findViewById(R.id.album_text)).getText() + " / " + ((TextView) grid.findViewById(R.id.photo_count_text)).getText() + " / " + ((TextView) grid.findViewById(R.id.date_text)).getText());
        for (int i = 0; i < gv.getChildCount(); i++) {
            View cell = gv.getChildAt(i);
            System.out.println("cell " + i + " " + cell.findViewById(R.id.imageView).getClass());
        }
        View layout = grid.findViewById(R.id.photoButtonLayout);
        System.out.println("layout vis " + layout.getVisibility());
        ((CheckBox) gv.getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        System.out.println("layout vis " + layout.getVisibility() + " files " + grid.getFilesToShare());
        for (int id : new int[]{R.id.emailButton, R.id.smsButton, R.id.qrButton, R.id.printButton, R.id.twitterButton, R.id.instagramButton, R.id.fbButton})
            System.out.println(grid.getResources().getResourceEntryName(id) + " " + (grid.findViewById(id) == null ? "gone" : grid.findViewById(id).getVisibility()));
        gv.getChildAt(1).findViewById(R.id.imageView).performClick();
        Intent pager = shadowOf(grid).getNextStartedActivity();
        System.out.println("PAGER " + pager + " " + pager.getExtras());
        GalleryActivity gal = Robolectric.buildActivity(GalleryActivity.class, pager).setup().visible().get();
        MyViewPager vp = gal.findViewById(R.id.view_pager);
        System.out.println("current " + vp.getCurrentItem() + " files " + gal.getFilesToShare());
        gal.findViewById(R.id.deleteButton).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("dialog " + shadowOf(d).getTitle());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        System.out.println("after delete: exists " + c.exists() + " count " + vp.getAdapter().getCount() + " current " + vp.getCurrentItem() + " files " + gal.getFilesToShare());
    }
}
