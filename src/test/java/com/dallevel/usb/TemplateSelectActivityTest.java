package com.dallevel.usb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import com.dallevel.template.PhotoTemplate;
import com.dallevel.template.TemplateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import br.com.thinkti.android.filechooser.FileChooser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateSelectActivityTest {

    @SuppressWarnings("unchecked")
    static void setPaid(boolean paid) throws Exception {
        Field f = com.dallevel.usb.util.BillingService.class.getDeclaredField("purchasedSkus");
        f.setAccessible(true);
        List<String> skus = (List<String>) f.get(null);
        skus.clear();
        if (paid) skus.add("pro");
    }

    @Before public void clear() { TemplateManager.clearCache(); }
    @After public void unpaid() throws Exception { setPaid(false); TemplateManager.clearCache(); }

    static File makeTemplate(String name, int w, int h, int[]... holes) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        for (int[] r : holes)
            for (int x = r[0]; x < r[0] + r[2]; x++)
                for (int y = r[1]; y < r[1] + r[3]; y++)
                    b.setPixel(x, y, Color.TRANSPARENT);
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    static void importFile(TemplateSelectActivity select, File file) {
        select.pickFile(null);
        Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, pick).setup().get();
        ListView list = (ListView) chooser.getWindow().getDecorView().findViewById(android.R.id.content).getRootView().findViewWithTag(null);
        ListView lv = null;
        android.view.ViewGroup content = chooser.findViewById(android.R.id.content);
        lv = (ListView) content.getChildAt(0);
        for (int i = 0; i < lv.getCount(); i++)
            if (file.getName().equals(lv.getItemAtPosition(i))) { shadowOf(lv).performItemClick(i); break; }
        assertTrue(chooser.isFinishing());
        shadowOf(select).receiveResult(pick, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    @Test
    public void importTemplate() throws Exception {
        setPaid(true);
        File png = makeTemplate("two.png", 1000, 750, new int[]{100, 100, 300, 200}, new int[]{550, 400, 300, 200});
        TemplateSelectActivity select = Robolectric.buildActivity(TemplateSelectActivity.class).setup().get();
        GridView grid = select.findViewById(R.id.templateGridView);
        int before = grid.getAdapter().getCount();
        importFile(select, png);
        File copy = new File(select.getFilesDir(), "two.png");
        File xml = new File(select.getFilesDir(), "two.xml");
        assertTrue(copy.exists());
        assertTrue(xml.exists());
        System.out.println(new String(java.nio.file.Files.readAllBytes(xml.toPath())));
        assertEquals(before + 1, ((GridView) select.findViewById(R.id.templateGridView)).getAdapter().getCount());
    }
}
