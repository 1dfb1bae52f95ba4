package com.dallevel.usb.util;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.dallevel.usb.MainActivity;
import com.dallevel.usb.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.StandInCamera;
import stubs.StandInWebService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebServiceTest {
    StandInWebService web;
    StandInCamera cam;
    MainActivity main;

    void until(BooleanSupplier done, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
    }

    @After
    public void stop() {
        BillingService.purchasedSkus.clear();
        if (main != null) main.exitApp();
        if (cam != null) cam.stop();
        if (web != null) web.stop();
    }

    @Test
    public void explore() throws Exception {
        for (int i = 0; web == null; i++) { try { web = StandInWebService.start(StandInWebService.PORT, new File(RuntimeEnvironment.getApplication().getCacheDir(), "web")); } catch (IllegalStateException e) { if (i > 100) throw e; Thread.sleep(2000); } }
        for (int i = 0; cam == null; i++) { try { cam = StandInCamera.start("Nikon", null); } catch (IllegalStateException e) { if (i > 100) throw e; Thread.sleep(2000); } }
        BillingService.purchasedSkus.add("pro");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("prefTimerDelay", "1").putBoolean("autoGalleryUpload", true).putBoolean("autoApprove", false)
                .putString("albumPassword", "pw").commit();
        Host.prepare();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> main.getCamera() != null, 20);
        until(() -> cam.isLiveView(), 10);
        main.handleEmail("guest@example.com");
        main.findViewById(R.id.cameraButton).performClick();
        until(() -> !web.storedFiles("UnknownUser", "SLR Booth").isEmpty(), 30);
        System.out.println("REQ " + web.requests());
        System.out.println("FILES " + web.storedFiles("UnknownUser", "SLR Booth"));
        for (int i = 0; i < 30; i++) { until(() -> false == true || true, 1); Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);}
        for (String fld : new String[]{"startedWithClick","currentState","captureInProgress","isRunning"}) { java.lang.reflect.Field f = MainActivity.class.getDeclaredField(fld); f.setAccessible(true); System.out.println("FLD " + fld + " " + f.get(main)); }
        System.out.println("NO " + main.findViewById(R.id.noButton).getVisibility() + " OK " + main.findViewById(R.id.okButton).getVisibility() + " " + new String(java.nio.file.Files.readAllBytes(new File(web.folder(), "submit/UnknownUser/SLR Booth/submissions.txt").toPath())));
        for (String s : new String[]{"full","screen","thumb"}) { android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options(); android.graphics.BitmapFactory.decodeFile(web.storedFile("UnknownUser", "SLR Booth", s, "dsc_0001.jpg").getPath(), o); System.out.println(s + " " + o.outWidth + "x" + o.outHeight);}
        main.findViewById(R.id.noButton).performClick();
        until(() -> web.storedFiles("UnknownUser", "SLR Booth").isEmpty(), 10);
        System.out.println("REQ " + web.requests());
    }
}
